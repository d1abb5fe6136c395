// Stand-in for the Android support library's android.support.v7.widget.RecyclerView: a scrolling
// ViewGroup that creates and binds one ViewHolder per adapter item (no recycling) and lays the
// item views out in rows of its GridLayoutManager's span count (one column otherwise). Adapter
// notifications re-create and re-bind the rows they name; touch drags scroll vertically and are
// offered first to the OnItemTouchListeners (ItemTouchHelper).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;

    private static final int CHANGED = 0;
    private static final int INSERTED = 1;
    private static final int REMOVED = 2;
    private static final int MOVED = 3;

    private Adapter adapter;
    private LayoutManager layoutManager;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final List<OnItemTouchListener> touchListeners = new ArrayList<>();
    private OnItemTouchListener activeTouchListener;
    private int pendingScrollPosition = NO_POSITION;
    private int contentHeight;
    private final int touchSlop;
    private float lastTouchY;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerViews.remove(this);
        }
        this.adapter = adapter;
        for (ViewHolder holder : holders) {
            holder.position = NO_POSITION;
        }
        holders.clear();
        removeAllViews();
        if (adapter != null) {
            adapter.recyclerViews.add(this);
        }
        update(CHANGED, 0, 0);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null) {
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /** Item sizes never depend on the adapter here, so there is nothing to skip. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        touchListeners.add(listener);
    }

    public void removeOnItemTouchListener(OnItemTouchListener listener) {
        touchListeners.remove(listener);
        if (activeTouchListener == listener) {
            activeTouchListener = null;
        }
    }

    /** Scrolls so that the item at the position is at the top, at the next layout. */
    public void scrollToPosition(int position) {
        // The library's LinearLayoutManager scrolls only as far as needed to bring the item into
        // view, and the library does nothing without a layout manager; here the item goes to the
        // top either way.
        pendingScrollPosition = position;
        requestLayout();
    }

    public View findChildViewUnder(float x, float y) {
        y += getScrollY();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            float left = child.getLeft() + child.getTranslationX();
            float top = child.getTop() + child.getTranslationY();
            if (x >= left && x <= left + child.getWidth() && y >= top && y <= top + child.getHeight()) {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns null for a view that has no holder here, whereas the library reads the holder from
     * the view's layout params and throws IllegalArgumentException for a view with another parent.
     */
    public ViewHolder getChildViewHolder(View child) {
        for (ViewHolder holder : holders) {
            if (holder.itemView == child) {
                return holder;
            }
        }
        return null;
    }

    /** Applies an adapter notification to the rows, then matches the row count to the adapter. */
    void update(int kind, int start, int count) {
        if (adapter == null) {
            return;
        }
        start = Math.min(start, holders.size());
        int end = start + Math.min(count, holders.size() - start);
        if (kind == CHANGED) {
            for (int position = start; position < end && position < adapter.getItemCount(); position++) {
                removeViewAt(position);
                holders.get(position).position = NO_POSITION;
                holders.set(position, createHolder(position));
            }
        } else if (kind == INSERTED) {
            for (int position = start; position < start + count; position++) {
                holders.add(position, createHolder(position));
            }
        } else if (kind == REMOVED) {
            for (int position = start; position < end; position++) {
                removeViewAt(start);
                holders.remove(start).position = NO_POSITION;
            }
        } else if (start < holders.size() && count < holders.size()) {
            ViewHolder holder = holders.remove(start);
            removeViewAt(start);
            holders.add(count, holder);
            addView(holder.itemView, count);
        }
        while (holders.size() > adapter.getItemCount()) {
            removeViewAt(holders.size() - 1);
            holders.remove(holders.size() - 1).position = NO_POSITION;
        }
        while (holders.size() < adapter.getItemCount()) {
            holders.add(createHolder(holders.size()));
        }
        for (int position = 0; position < holders.size(); position++) {
            holders.get(position).position = position;
        }
        requestLayout();
        invalidate();
    }

    @SuppressWarnings("unchecked")
    private ViewHolder createHolder(int position) {
        ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(position));
        holder.position = position;
        adapter.onBindViewHolder(holder, position);
        addView(holder.itemView, position);
        return holder;
    }

    int findFirstVisiblePosition() {
        for (int position = 0; position < holders.size(); position++) {
            if (holders.get(position).itemView.getBottom() > getScrollY()) {
                return position;
            }
        }
        return NO_POSITION;
    }

    /**
     * With no layout manager the rows still lay out in one column, whereas the library's
     * RecyclerView skips layout entirely when none is set.
     */
    private int getSpanCount() {
        return layoutManager instanceof GridLayoutManager
                ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
    }

    /** Measures the rows for the width, places them if asked, and returns the content height. */
    private int arrange(int width, boolean place) {
        int spanCount = getSpanCount();
        int columnWidth = (width - getPaddingLeft() - getPaddingRight()) / spanCount;
        int columnSpec = MeasureSpec.makeMeasureSpec(Math.max(0, columnWidth), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int top = getPaddingTop();
        for (int row = 0; row < holders.size(); row += spanCount) {
            int rowHeight = 0;
            for (int i = row; i < row + spanCount && i < holders.size(); i++) {
                View child = holders.get(i).itemView;
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                child.measure(getChildMeasureSpec(columnSpec, lp.leftMargin + lp.rightMargin, lp.width),
                        getChildMeasureSpec(heightSpec, lp.topMargin + lp.bottomMargin, lp.height));
                if (place) {
                    int left = getPaddingLeft() + (i - row) * columnWidth + lp.leftMargin;
                    child.layout(left, top + lp.topMargin, left + child.getMeasuredWidth(),
                            top + lp.topMargin + child.getMeasuredHeight());
                }
                rowHeight = Math.max(rowHeight, lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin);
            }
            top += rowHeight;
        }
        return top + getPaddingBottom();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        setMeasuredDimension(width, resolveSize(arrange(width, false), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        contentHeight = arrange(r - l, true);
        int y = getScrollY();
        if (pendingScrollPosition != NO_POSITION && pendingScrollPosition < holders.size()) {
            View child = holders.get(pendingScrollPosition).itemView;
            y = child.getTop() - ((MarginLayoutParams) child.getLayoutParams()).topMargin - getPaddingTop();
        }
        pendingScrollPosition = NO_POSITION;
        scrollTo(0, y);
    }

    @Override
    public void scrollTo(int x, int y) {
        // Scrolling moves the view's own scroll offset, clamped to the content, so child tops stay
        // in content coordinates; the library instead offsets its children and ignores scrollTo
        // apart from a logged warning.
        super.scrollTo(0, Math.max(0, Math.min(y, contentHeight - getHeight())));
    }

    @Override
    protected int computeVerticalScrollRange() {
        return contentHeight;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScrolled(this, l - oldl, t - oldt);
        }
    }

    /** Offers the event to the item touch listeners; true when one of them takes the gesture. */
    private boolean offerToTouchListeners(MotionEvent e) {
        if (activeTouchListener == null) {
            for (OnItemTouchListener listener : touchListeners) {
                if (listener.onInterceptTouchEvent(this, e)) {
                    activeTouchListener = listener;
                    return true;
                }
            }
            return false;
        }
        activeTouchListener.onTouchEvent(this, e);
        if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            activeTouchListener = null;
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (offerToTouchListeners(e)) {
            return true;
        }
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastTouchY = e.getY();
            dragging = false;
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(e.getY() - lastTouchY) > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (offerToTouchListeners(e)) {
            return true;
        }
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastTouchY = e.getY();
            dragging = false;
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE
                && (dragging || Math.abs(e.getY() - lastTouchY) > touchSlop)) {
            dragging = true;
            // The list follows the finger only; releasing does not fling with the finger's
            // velocity as the library does.
            scrollBy(0, Math.round(lastTouchY - e.getY()));
            lastTouchY = e.getY();
        }
        return true;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Width matches the parent here, whereas the library's LinearLayoutManager defaults to
        // wrap_content in both directions and uses RecyclerView.LayoutParams.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    public static abstract class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> recyclerViews = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        private void dispatch(int kind, int start, int count) {
            // Notifications update the rows at once, so onCreateViewHolder and onBindViewHolder
            // run before the notify call returns; the library defers adapter changes to its next
            // layout pass.
            for (RecyclerView view : new ArrayList<>(recyclerViews)) {
                view.update(kind, start, count);
            }
        }

        public final void notifyDataSetChanged() {
            dispatch(CHANGED, 0, Integer.MAX_VALUE);
        }

        public final void notifyItemChanged(int position) {
            dispatch(CHANGED, position, 1);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            dispatch(CHANGED, positionStart, itemCount);
        }

        public final void notifyItemRangeInserted(int positionStart, int itemCount) {
            dispatch(INSERTED, positionStart, itemCount);
        }

        public final void notifyItemRemoved(int position) {
            dispatch(REMOVED, position, 1);
        }

        public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
            dispatch(REMOVED, positionStart, itemCount);
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            dispatch(MOVED, fromPosition, toPosition);
        }
    }

    public static abstract class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The holder's current row, or NO_POSITION once its row is gone. */
        public final int getAdapterPosition() {
            // Positions here are current right after each notification, whereas the library
            // returns NO_POSITION after notifyDataSetChanged until the next layout.
            return position;
        }
    }

    public static abstract class LayoutManager {
        RecyclerView recyclerView;
    }

    public static abstract class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e);

        void onTouchEvent(RecyclerView recyclerView, MotionEvent e);
    }
}
