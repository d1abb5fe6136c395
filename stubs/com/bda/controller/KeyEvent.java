// Stand-in for the MOGA SDK's KeyEvent: a button press or release, with Android's action and key codes.
package com.bda.controller;

public final class KeyEvent {
    public static final int ACTION_DOWN = android.view.KeyEvent.ACTION_DOWN;

    private final int action;
    private final int keyCode;

    public KeyEvent(int action, int keyCode) {
        this.action = action;
        this.keyCode = keyCode;
    }

    public int getAction() {
        return action;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
