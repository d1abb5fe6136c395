/*
 * A dialog fragment that waits for one gamepad input while the user assigns a button and forwards
 * it to a MappingListener. Input arrives by two paths: Android key and generic motion events on
 * the dialog's view, and events from the com.bda.controller Controller, which onAttach starts and
 * the pause, resume and destroy callbacks keep in step with the fragment. Motion from either path
 * is copied into a MotionState, with fromController telling the listener which path produced it.
 * Until setListener is called, input is ignored.
 */
package com.cyderel.retrobox.controller;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.StateEvent;
import com.epsxe.ePSXe_mk3.R;

	public class GamepadMapDialog extends DialogFragment{
		private String			message;
		private MappingListener	listener;
		private Controller		controller;
	
		public GamepadMapDialog(){
	
		}
	
		/**
		 * Title and message go into the argument Bundle, which the framework keeps when it
		 * recreates the fragment.
		 */
		public static GamepadMapDialog newInstance(String title, String message){
			GamepadMapDialog dialog = new GamepadMapDialog();
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putString("message", message);
			dialog.setArguments(args);
			return dialog;
		}
		
		@Override
		public void onAttach(Activity activity){
			super.onAttach(activity);
		
			controller = Controller.getInstance(activity);
			controller.init();
			controller.setListener(new BdaControllerListener(), new Handler());
		}
	
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState){
			String title = getArguments().getString("title");
			// message is kept for onCreateView, which appends it to the current-setting label.
			message = getArguments().getString("message");
	
			Dialog dialog = new Dialog(getActivity());
			dialog.setContentView(R.layout.dialog_gamepad_map);
			dialog.setTitle(title);
	
			return dialog;
		}
	
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
			TextView tv;
			View view = inflater.inflate(R.layout.dialog_gamepad_map, container, false);
	
			tv = view.findViewById(R.id.tv_ext_controller_current_setting);
			tv.setText(tv.getText().toString() + " " + message);
	
			view.setOnKeyListener(new View.OnKeyListener(){
				public boolean onKey(View v, int keyCode, KeyEvent event){
					// Only key-down events reach the listener; key-up events are not consumed.
					if(event.getAction() == KeyEvent.ACTION_DOWN){
						if(null != listener){
							return listener.onKey(keyCode, event, false);
						}
					}
					return false;
				}
			});
	
			view.setOnGenericMotionListener(new View.OnGenericMotionListener(){
				@Override
				public boolean onGenericMotion(View v, MotionEvent event){
					// Without a listener the motion event is left unconsumed.
					if(null == listener){ return false; }
	
					MotionState state = new MotionState();
					state.device	= event.getDevice();
					state.fromController = false;
					state.axisX		= event.getAxisValue(MotionEvent.AXIS_X);
					state.axisY		= event.getAxisValue(MotionEvent.AXIS_Y);
					state.axisZ		= event.getAxisValue(MotionEvent.AXIS_Z);
					state.axisRz	= event.getAxisValue(MotionEvent.AXIS_RZ);
					state.leftTrigger = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
					state.rightTrigger = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
					state.brake		= event.getAxisValue(MotionEvent.AXIS_BRAKE);
					state.gas		= event.getAxisValue(MotionEvent.AXIS_GAS);
	
					return listener.onMotion(state);
				}
			});
	
			view.findViewById(R.id.button_user_reset).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					if(null == listener){
						dismiss();
					}else{
						// Reset notifies the listener before closing; cancel below closes without
						// telling it anything.
						listener.onReset();
						dismiss();
					}
				}
			});
	
			view.findViewById(R.id.button_user_cancel).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					dismiss();
				}
			});
	
			return view;
		}
	
		public void setListener(MappingListener listener){
			this.listener = listener;
		}

		@Override
		public void onPause(){
			if(null != controller){
				controller.onPause();
			}
			super.onPause();
		}

		@Override
		public void onResume(){
			super.onResume();
			if(null != controller){
				controller.onResume();
			}
		}

		@Override
		public void onDestroy(){
			if(null != controller){
				controller.exit();
			}
			super.onDestroy();
		}
	
		public static interface MappingListener{
			public boolean onKey(int keyCode, KeyEvent e, boolean fromController);
	
			public boolean onMotion(MotionState e);
	
			public void onReset();
		}
	
		public class BdaControllerListener implements ControllerListener{
			@Override
			public void onKeyEvent(com.bda.controller.KeyEvent e){
				if(e.getAction() == com.bda.controller.KeyEvent.ACTION_DOWN){
					if(null != listener){
						// Controller key events carry no Android KeyEvent, so null is passed and
						// fromController is true.
						listener.onKey(e.getKeyCode(), null, true);
					}
				}
			}
		
			@Override
			public void onMotionEvent(com.bda.controller.MotionEvent e){
				if(null == listener){ return; }
		
				int productVersion = controller.getState(4);
				MotionState state = new MotionState();
		
				state.device = null;
				state.fromController = true;
				state.axisX = e.getAxisValue(MotionEvent.AXIS_X);
				state.axisY = e.getAxisValue(MotionEvent.AXIS_Y);
				state.axisZ = e.getAxisValue(MotionEvent.AXIS_Z);
				state.axisRz = e.getAxisValue(MotionEvent.AXIS_RZ);
				// Trigger axes are copied only when getState(4) returns 1; otherwise they stay 0,
				// as brake and gas always do on this path.
				if(productVersion == 1){
					state.leftTrigger = e.getAxisValue(MotionEvent.AXIS_LTRIGGER);
					state.rightTrigger = e.getAxisValue(MotionEvent.AXIS_RTRIGGER);
				}
				state.brake = 0.0f;
				state.gas = 0.0f;
		
				listener.onMotion(state);
			}
		
			@Override
			public void onStateEvent(StateEvent event){
		
			}
		}
		
		/**
		 * A snapshot of one motion event; axes a path does not read keep their 0 default.
		 */
		public class MotionState{
			public InputDevice device = null;
			public boolean fromController = false;
			public float	axisX	= 0.0f;
			public float	axisY	= 0.0f;
			public float	axisZ	= 0.0f;
			public float	axisRz	= 0.0f;
			public float	leftTrigger = 0.0f;
			public float	rightTrigger = 0.0f;
			public float	brake	= 0.0f;
			public float	gas		= 0.0f;
		}
	}
