// Stand-in for the Android support library's android.support.v7.widget.Toolbar: the framework
// Toolbar under the support name, so layouts and setSupportActionBar can use it.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The library's Toolbar extends ViewGroup, not the framework Toolbar.
 */
public class Toolbar extends android.widget.Toolbar {
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
