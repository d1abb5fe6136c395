/*
 * Keeps the frame-skip cycle for fast play and shows the measured frame rate. update ends the
 * frame in EmuDispatcher, reads the current fps and, if the value changed and display is on, posts
 * "measured/target" text to the TextView through the handler. reset must be called before update,
 * because showFps is a boxed Boolean that stays null until then. setSpeed passes the speed on to
 * EmuDispatcher and reads back the target fps.
 */
package com.cyderel.retrobox.emu;

import android.graphics.Color;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.EmuDispatcher;

import java.text.NumberFormat;

public class FpsCounter {

    private final String tag = FpsCounter.class.getSimpleName();
    private TextView fpsView;
    private Handler handler;

    private double coreFps;
    private double measuredFps;
    private double speed;
    /**
     * A boxed Boolean; update unboxes it, so it has to be set by reset first.
     */
    private Boolean showFps;
    private int frameSkipCounter;

    public FpsCounter(FrameLayout frameLayout, Handler handler) {

        this.handler = handler;

        fpsView = (TextView) frameLayout.findViewById(R.id.tv_fps);
        coreFps = EmuDispatcher.getFpsTarget();

    }

    public void reset(boolean showFps) {

        this.coreFps = EmuDispatcher.getFpsTarget();
        this.showFps = showFps;
        this.speed = 1;
        this.frameSkipCounter = 0;
        this.measuredFps = 0;

    }

    public void setSpeed(double speed) {

        this.speed = speed;
        this.frameSkipCounter = 0;
        this.measuredFps = 0;

        EmuDispatcher.setPlaySpeed(speed);

        // The target fps is read again after the dispatcher takes the new speed, so the shown
        // target follows it.
        coreFps = EmuDispatcher.getFpsTarget();
    }

    /**
     * At speed 3.0 the counter cycles 1, 2, 0, so shouldRender is true on one frame in three.
     * Fractional speeds are truncated (2.5 uses modulo 2), and speeds of 1.0 or less keep the
     * counter at 0 so every frame renders.
     */
    public void countFrame() {

        if (speed > 1.0) {
            frameSkipCounter = (frameSkipCounter + 1) % (int) speed;
        } else {
            frameSkipCounter = 0;
        }
    }

    public void update() {

        EmuDispatcher.endFrame();

        double measuredFps = EmuDispatcher.getFpsNow();

        // A negative reading means no measurement is available yet; the display is left as it is.
        if (measuredFps < 0) {
            return;
        }

        // Posting only when the value changes avoids a UI post on every frame.
        if (this.measuredFps != measuredFps) {

            this.measuredFps = measuredFps;

            if (showFps) {
                showFps(coreFps, this.measuredFps);
            }

        }

    }

    public boolean shouldRender() {
        return frameSkipCounter == 0;
    }

    public boolean isFirstFrame() {
        return frameSkipCounter == 0;
    }

    /**
     * Produces text like "59.94/60" with up to three fraction digits. The handler runs the view
     * update on its own thread.
     */
    private void showFps(final double fps, final double currentFps) {

        if (handler == null)
            return;

        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(3);

        final String text = formatter.format(currentFps) + "/" + formatter.format(fps);

        handler.post(new Runnable() {
            @Override
            public void run() {
                fpsView.setText(text);
                fpsView.setTextSize(10);
                fpsView.setTextColor(Color.RED);
            }
        });
    }

}
