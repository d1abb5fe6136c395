/*
 * Keeps a fixed table of six touch slots that onTouchEvent fills from Android MotionEvents, so
 * other code can read each finger's start and current position. onTouchEvent is synchronized and
 * is the only entry point; it routes each action to pointerDown, pointerUp or pointerMove, which
 * look slots up by pointer id. Without multitouch support, every event is treated as pointer id 0.
 */
package com.cyderel.retrobox.touch;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.MotionEvent;

public class TouchTracker {
	private final String TAG = TouchTracker.class.getSimpleName();
	
    public static class TouchPointer {
        public int id = -1;
        public int posX;    
        public int posY;
        public int startX;
        public int startY;   
        public boolean active = false;
        public boolean consumed = false;
    }

    /**
     * Slots keep their id after a lift, so an id that comes back reuses its old slot; a seventh
     * simultaneous finger finds no slot and is ignored.
     */
    public TouchPointer pointers[] = new TouchPointer[6];

	private final boolean multitouch;
 	
    public TouchTracker( Context context ) {
    	// Read once, this decides for the object's lifetime whether per-pointer ids or the single
    	// id 0 are used.
    	multitouch = context.getPackageManager().hasSystemFeature( PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH );
        if( multitouch )
        	Log.d( TAG, "has multitouch" );

        for( int i = 0; i < pointers.length; i++ )
            pointers[ i ] = new TouchPointer();
    }
    
    private void pointerDown( int which, int x, int y ) {
        // A down for an id already in the table reuses that slot, even an inactive one, and resets
        // its start point to the new position.
        for( TouchPointer p : pointers ) {
        	if( p.id == which ) {
        		p.posX = x;
        		p.posY = y;
        		p.active = true;
        		p.startX = x;
        		p.startY = y;
        		return;
        	}        	
        }

        // Otherwise the first inactive slot is taken; if all six are active, nothing is recorded.
        for( TouchPointer p : pointers ) {
        	if( !p.active ) {
        		p.id = which;
        		p.posX = x;
        		p.posY = y;
        		p.active = true;
        		p.startX = x;
        		p.startY = y;
        		return;        		
        	}        	
        }
    }
    
    private void pointerUp( int which ) {
        for( TouchPointer p : pointers ) {
        	if( p.id == which ) {
        		p.active = false;
        		// Clearing consumed here means the next press in this slot starts unconsumed.
        		p.consumed = false;
        		break;
        	}        	
        }    	
    }

    private void pointerMove( int which, int x, int y ) {
        for (TouchPointer p : pointers) {
        	if( p.id == which ) {
        		p.posX = x;
        		p.posY = y;
        		break;
        	}
        }    	    	
    }
        
    public synchronized void onTouchEvent( MotionEvent e ) {
        int    action;
        action = e.getAction() & MotionEvent.ACTION_MASK;

        if( multitouch ) {
        	// The pointer index sits in the action's upper byte: for example 0x0105 gives action 5
        	// (pointer down) and index (0x0105 & 0xff00) >> 8 = 1.
        	int index = ( e.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK ) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            int pointerId = e.getPointerId( index );

            switch( action ) {
	            case MotionEvent.ACTION_DOWN:
	            case MotionEvent.ACTION_POINTER_DOWN:
	            	pointerDown( pointerId, (int) e.getX( index ), (int) e.getY( index ) );
	                break;
	                
	            // Cancel frees every slot, then falls through; outside is handled like a lift.
	            case MotionEvent.ACTION_CANCEL:
	            	for( TouchPointer p : pointers ) pointerUp( p.id );
	            case MotionEvent.ACTION_OUTSIDE:
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_POINTER_UP:
	            	pointerUp( pointerId );    	                
	                break;
	                
	            case MotionEvent.ACTION_MOVE:
	            	// A move event carries every pointer, so each one is updated by its own id
	            	// rather than by the action index.
	            	int count = e.getPointerCount();

	            	for( int i=0; i<count; i++ )
	            		pointerMove( e.getPointerId( i ), (int) e.getX( i ), (int) e.getY( i ) );
	            	
	                break;
            }            	        	
        }
        else {
            int x = (int) e.getX();
            int y = (int) e.getY();
            
            switch( action ) {
            
	            case MotionEvent.ACTION_DOWN:
	            case MotionEvent.ACTION_POINTER_DOWN:
	            	pointerDown( 0, x, y );
	                break;
	                
	            case MotionEvent.ACTION_CANCEL:
	            case MotionEvent.ACTION_OUTSIDE:
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_POINTER_UP:
	            	pointerUp( 0 );    	                
	                break;
	                
	            case MotionEvent.ACTION_MOVE:
	            	pointerMove( 0, x, y );
	                break;
            }
        }
    }      
}
