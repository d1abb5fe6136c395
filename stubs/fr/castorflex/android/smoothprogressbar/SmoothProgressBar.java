// Stand-in for SmoothProgressBar (fr.castorflex.android.smoothprogressbar), over android.widget.ProgressBar.
package fr.castorflex.android.smoothprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SmoothProgressBar extends ProgressBar {

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    /** The bar starts running. */
    public void progressiveStart() {
        setIndeterminate(true);
    }

    /** The bar stops running. */
    public void progressiveStop() {
        // Stops at once; the library's bar fades out gradually.
        setIndeterminate(false);
    }
}
