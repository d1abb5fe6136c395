// Stand-in for the MOGA SDK's MotionEvent: stick and trigger positions, by Android's axis numbers.
package com.bda.controller;

import android.util.SparseArray;

/**
 * An axis missing from the given array reads 0.
 */
public final class MotionEvent {
    public static final int AXIS_X = android.view.MotionEvent.AXIS_X;
    public static final int AXIS_Y = android.view.MotionEvent.AXIS_Y;
    public static final int AXIS_Z = android.view.MotionEvent.AXIS_Z;
    public static final int AXIS_RZ = android.view.MotionEvent.AXIS_RZ;
    public static final int AXIS_LTRIGGER = android.view.MotionEvent.AXIS_LTRIGGER;
    public static final int AXIS_RTRIGGER = android.view.MotionEvent.AXIS_RTRIGGER;

    private final SparseArray<Float> axes;

    public MotionEvent(SparseArray<Float> axes) {
        this.axes = axes;
    }

    public float getAxisValue(int axis) {
        return axes.get(axis, 0f);
    }
}
