// Stand-in for the Android support library's android.support.v7.widget.GridLayoutManager: tells
// the RecyclerView to lay its items out in rows of spanCount columns.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanCount(int spanCount) {
        // The library rejects span counts below 1.
        if (spanCount != this.spanCount) {
            this.spanCount = spanCount;
            if (recyclerView != null) {
                recyclerView.requestLayout();
            }
        }
    }
}
