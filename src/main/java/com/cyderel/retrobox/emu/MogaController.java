/*
 * Bridges the com.bda.controller library's Controller to the app's InputListener. Key events are
 * forwarded with their action and key code, and motion events are copied into a MotionState; both
 * carry a fixed controller name. The constructor initializes the controller and delivers its
 * callbacks through a Handler on the constructing thread, and pause, resume and shutdown pass
 * through to the controller's life-cycle calls. Events arriving while no listener is set are
 * dropped.
 */
package com.cyderel.retrobox.emu;

import android.content.Context;
import android.os.Handler;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

public class MogaController implements ControllerListener {
    /**
     * Sent with every event so the listener can tell which input source it came from.
     */
    private final String controllerName = "MOGA Controller";

    private Controller controller;
    private InputListener listener;

    public interface InputListener {
        void onKey(int action, int keyCode, String controllerName);
        void onMotion(MotionState motionState, String controllerName);
    }

    public MogaController(Context context) {
        this.controller = Controller.getInstance(context);
        this.controller.init();
        // The no-argument Handler binds to the constructing thread's looper, so callbacks run on
        // that thread.
        this.controller.setListener(this, new Handler());
    }

    public void setListener(InputListener listener) {
        this.listener = listener;
    }

    @Override
    public void onKeyEvent(KeyEvent event) {
        if (this.listener == null) {
            return;
        }
        this.listener.onKey(event.getAction(), event.getKeyCode(), MogaController.this.controllerName);
    }

    @Override
    public void onStateEvent(StateEvent event) {

    }

    @Override
    public void onMotionEvent(MotionEvent event) {
        if (this.listener == null) {
            return;
        }
        int controllerState = this.controller.getState(4);
        MotionState motionState = new MotionState();
        motionState.leftStickX = event.getAxisValue(MotionEvent.AXIS_X);
        motionState.leftStickY = event.getAxisValue(MotionEvent.AXIS_Y);
        motionState.rightStickX = event.getAxisValue(MotionEvent.AXIS_Z);
        motionState.rightStickY = event.getAxisValue(MotionEvent.AXIS_RZ);
        // Trigger axes are only read when the controller reports this state
        if (controllerState == 1) {
            motionState.leftTrigger = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
            motionState.rightTrigger = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
        }
        // Hat axes are always reported as zero.
        motionState.hatX = 0.0f;
        motionState.hatY = 0.0f;
        this.listener.onMotion(motionState, MogaController.this.controllerName);
    }

    public void pause() {
        if (this.controller != null) {
            this.controller.onPause();
        }
    }

    public void resume() {
        if (this.controller != null) {
            this.controller.onResume();
        }
    }

    public void shutdown() {
        if (this.controller != null) {
            this.controller.exit();
        }
    }

    /**
     * Inner, not static, so instances belong to a MogaController; every field starts at zero, so
     * the triggers stay zero when they are not read.
     */
    public class MotionState {
        public float leftStickX = 0.0f;
        public float leftStickY = 0.0f;
        public float rightStickX = 0.0f;
        public float rightStickY = 0.0f;
        public float leftTrigger = 0.0f;
        public float rightTrigger = 0.0f;
        public float hatX = 0.0f;
        public float hatY = 0.0f;

        public MotionState() {

        }
    }
}
