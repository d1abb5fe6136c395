// Stand-in for the Android design support library's
// android.support.design.widget.FloatingActionButton: an ImageButton under the support name.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {
    /**
     * The library also has a constructor taking Context alone.
     */
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
