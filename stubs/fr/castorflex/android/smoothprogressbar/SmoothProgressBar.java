// Stand-in for SmoothProgressBar (fr.castorflex.android.smoothprogressbar), over android.widget.ProgressBar.
// `a`/`b` are the names the sources call.
package fr.castorflex.android.smoothprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SmoothProgressBar extends ProgressBar {

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    /** progressiveStart(): the bar starts running. */
    public void a() {
        setIndeterminate(true);
    }

    /** progressiveStop(): the bar stops running. */
    public void b() {
        setIndeterminate(false);
    }
}
