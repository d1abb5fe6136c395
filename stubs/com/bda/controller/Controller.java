// Stand-in for the MOGA SDK's Controller: no MOGA controller is ever connected, so no event arrives.
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public final class Controller {
    private Controller() {}

    public static Controller getInstance(Context context) {
        return new Controller();
    }

    public void init() {}

    public void setListener(ControllerListener listener, Handler handler) {}

    /** With no controller connected every state reads 0. */
    public int getState(int state) {
        return 0;
    }

    public void onPause() {}

    public void onResume() {}

    public void exit() {}
}
