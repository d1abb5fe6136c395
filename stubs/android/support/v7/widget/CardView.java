// Stand-in for the Android support library's android.support.v7.widget.CardView: a FrameLayout
// holding one card of a list.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {
    /**
     * Card attributes such as corner radius are ignored here.
     */
    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
