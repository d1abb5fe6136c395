/*
 * Shows an optional battery percentage and an optional clock in two TextViews laid over the
 * emulator screen. The constructor sets each view's visibility, starts a clock refresh that
 * reschedules itself and registers a receiver for battery-change broadcasts; both kinds of update
 * finish by setting view text through a Handler. layout() computes each label's rectangle with a
 * LabelLayout for the given screen size and posts placeBattery and placeClock to the main looper,
 * which pin the views to those rectangles. release() unregisters the receiver and drops pending
 * clock messages.
 */
package com.cyderel.retrobox.emu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.widget.TextView;

import com.cyderel.retrobox.console.LayoutPrefs;
import com.cyderel.retrobox.layout.LabelLayout;
import com.cyderel.retrobox.layout.TextLayout;

import java.util.Date;

public class BatteryClockOverlay {
    private Context context;
    private float scale;
    private TextView batteryView;
    private boolean showBattery;
    private TextView clockView;
    private boolean showClock;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds this overlay; battery text is always set through it.
     */
    private Handler batteryHandler;
    /**
     * Stays null when the battery is hidden, which lets release() skip unregistering.
     */
    private BroadcastReceiver batteryReceiver;
    /**
     * Stays null when the clock is hidden; release() checks this before clearing its queue.
     */
    private Handler clockHandler;
    /**
     * The listener currently attached to each view is kept so that a later placement can remove it
     * before adding a new one.
     */
    private OnLayoutChangeListener batteryLayoutListener;
    private OnLayoutChangeListener clockLayoutListener;

    public BatteryClockOverlay(Context context, TextView batteryView, boolean showBattery, TextView clockView, boolean showClock, float scale) {
        this.context = context;
        this.scale = scale;

        this.batteryView = batteryView;
        this.showBattery = showBattery;
        this.batteryView.setVisibility(this.showBattery ? View.VISIBLE : View.INVISIBLE);

        this.clockView = clockView;
        this.showClock = showClock;
        this.clockView.setVisibility(this.showClock ? View.VISIBLE : View.INVISIBLE);

        if (this.showClock) {
            // Every message runs updateClock, which queues the next message, so the refresh
            // repeats until release() empties the queue.
            this.clockHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    updateClock();
                }
            };
            // First update runs at once, so the text appears without waiting for the first delay.
            updateClock();
        }

        if (this.showBattery) {
            this.batteryHandler = new Handler();

            this.batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    if (!i.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                        return;
                    }
                    int batteryScale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                    // Level is converted to a truncated percentage in float, e.g. level 37 on
                    // scale 50 gives 74.0f and then 74.
                    final int percent = (int) (i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100.0f / batteryScale);
                    // The receiver may run off the view's thread, so the text change is queued on
                    // batteryHandler instead of being applied here.
                    BatteryClockOverlay.this.batteryHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            String batteryText = String.valueOf(percent) + "%";
                            BatteryClockOverlay.this.batteryView.setText(batteryText);
                        }
                    });
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
            // level right away and the text is filled without waiting for a change.
            this.context.registerReceiver(batteryReceiver, intentFilter);
        }
    }

    public void layout(int screenWidth, int screenHeight) {
        // Bounds are computed on the calling thread; only the view changes are posted to the main
        // looper, because Android views must be changed on their UI thread.
        TextLayout batteryText = new TextLayout("SOC", this.scale);
        LabelLayout batteryLayout = new LabelLayout(this.context, LayoutPrefs.ScreenType.SOC, this.scale, "battery", batteryText.getTextPaint());
        batteryLayout.setScreenSize(screenWidth, screenHeight);
        batteryLayout.refresh();
        // Copied into a final local so the posted Runnable can capture it.
        final Rect batteryBounds = batteryLayout.getBounds();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BatteryClockOverlay.this.placeBattery(batteryBounds.left, batteryBounds.top, batteryBounds.right, batteryBounds.bottom);
            }
        });

        TextLayout clockText = new TextLayout("TIME", this.scale);
        LabelLayout clockLayout = new LabelLayout(this.context, LayoutPrefs.ScreenType.TIME, this.scale, "clock", clockText.getTextPaint());
        clockLayout.setScreenSize(screenWidth, screenHeight);
        clockLayout.refresh();
        final Rect clockBounds = clockLayout.getBounds();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BatteryClockOverlay.this.placeClock(clockBounds.left, clockBounds.top, clockBounds.right, clockBounds.bottom);
            }
        });
    }

    /**
     * Unregisters the battery receiver and stops the clock refresh.
     */
    public void release() {
        if (this.context != null && this.batteryReceiver != null) {
            this.context.unregisterReceiver(this.batteryReceiver);
        }
        if (this.clockHandler != null) {
            // Passing null removes every pending message, and since updateClock only reschedules
            // when it runs, this ends the refresh loop.
            this.clockHandler.removeCallbacksAndMessages(null);
        }
    }

    private void placeBattery(int left, int top, int right, int bottom) {
        // Removing the old listener first keeps repeated layout() calls from stacking listeners
        // that pin the view to stale bounds.
        if (this.batteryLayoutListener != null) {
            this.batteryView.removeOnLayoutChangeListener(this.batteryLayoutListener);
        }
        // Any negative coordinate skips placement: the view keeps its current position and,
        // because the old listener was removed above, nothing pins it anymore.
        if (this.showBattery && left >= 0 && top >= 0 && right >= 0 && bottom >= 0) {
            this.batteryView.layout(left, top, right, bottom);
            this.batteryView.setTextSize(16.0f);
            this.batteryView.setGravity(Gravity.CENTER);
            // Keep the view pinned to the computed bounds on every relayout
            this.batteryLayoutListener = new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int newLeft, int newTop, int newRight, int newBottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Re-applies the captured bounds after any layout pass that would otherwise
                    // move or resize the view.
                    BatteryClockOverlay.this.batteryView.layout(left, top, right, bottom);
                }
            };
            this.batteryView.addOnLayoutChangeListener(this.batteryLayoutListener);
        }
    }
    /**
     * Mirrors placeBattery for the clock view, using clockLayoutListener and showClock.
     */
    private void placeClock(int left, int top, int right, int bottom) {
        if (this.clockLayoutListener != null) {
            this.clockView.removeOnLayoutChangeListener(this.clockLayoutListener);
        }
        if (this.showClock && left >= 0 && top >= 0 && right >= 0 && bottom >= 0) {
            this.clockView.layout(left, top, right, bottom);
            this.clockView.setTextSize(16.0f);
            this.clockView.setGravity(Gravity.CENTER);
            this.clockLayoutListener = new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int newLeft, int newTop, int newRight, int newBottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    BatteryClockOverlay.this.clockView.layout(left, top, right, bottom);
                }
            };
            this.clockView.addOnLayoutChangeListener(this.clockLayoutListener);
        }
    }

    private void updateClock() {
        // Guards the clock loop so nothing is scheduled when the clock is hidden.
        if (this.clockView != null && this.showClock) {
            // Each call formats the current time and then queues one empty message 5000 ms later,
            // so the shown minute can lag the real clock by up to five seconds.
            Date now = new Date();
            // getTimeFormat follows the device's 12- or 24-hour setting.
            String clockText = DateFormat.getTimeFormat(context).format(now);
            this.clockView.setText(clockText);
            // Schedule the next refresh
            this.clockHandler.sendMessageDelayed(new Message(), 5000);
        }
    }
}
