// Stand-in for SeekBarPreference (com.pavelsikun.seekbarpreference): an int preference shown with a
// SeekBar. In preference XML it reads android:min, android:max and android:defaultValue.
package com.pavelsikun.seekbarpreference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class SeekBarPreference extends Preference {

    private final int min;
    private final int max;
    private int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attribute ids in ascending order, as obtainStyledAttributes needs
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.max, android.R.attr.min});
        max = a.getInt(0, 100);
        min = a.getInt(1, 0);
        a.recycle();
        value = min;
    }

    /** Stores the value and shows it. */
    public void setCurrentValue(int newValue) {
        value = newValue;
        persistInt(newValue);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, min);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setCurrentValue(restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(parent));
        // Only a bare SeekBar is added here, while the library's view also shows the current value
        // as text next to the bar.
        layout.addView(new SeekBar(getContext()));
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar bar = (SeekBar) ((ViewGroup) view).getChildAt(1);
        bar.setOnSeekBarChangeListener(null);
        bar.setMin(min);
        bar.setMax(max);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && callChangeListener(progress)) {
                    value = progress;
                    persistInt(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
