// Stand-in for the Android support library's android.support.v7.widget.LinearLayoutManager: tells
// the RecyclerView to lay its items out as a vertical list.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** The position of the first item shown at least in part, or NO_POSITION. */
    public int findFirstVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.findFirstVisiblePosition();
    }
}
