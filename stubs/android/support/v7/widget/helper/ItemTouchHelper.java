// Stand-in for the Android support library's android.support.v7.widget.helper.ItemTouchHelper:
// a horizontal drag on a row of its RecyclerView moves the row with the finger, and letting go past
// half the row's width in a direction its Callback allows calls Callback.onSwiped. Dragging rows
// to reorder them is not provided.
package android.support.v7.widget.helper;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ItemTouchHelper implements RecyclerView.OnItemTouchListener {
    public static final int LEFT = 4;
    public static final int RIGHT = 8;

    private final Callback callback;
    private RecyclerView recyclerView;
    private RecyclerView.ViewHolder selected;
    private float downX;
    private float downY;

    public ItemTouchHelper(Callback callback) {
        this.callback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != null) {
            this.recyclerView.removeOnItemTouchListener(this);
        }
        this.recyclerView = recyclerView;
        if (recyclerView != null) {
            recyclerView.addOnItemTouchListener(this);
        }
    }

    private int swipeDirs(RecyclerView recyclerView) {
        return (callback.getMovementFlags(recyclerView, selected) >> 8) & 0xff;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = e.getX();
            downY = e.getY();
            View child = recyclerView.findChildViewUnder(downX, downY);
            selected = child == null ? null : recyclerView.getChildViewHolder(child);
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && selected != null) {
            float dx = e.getX() - downX;
            return Math.abs(dx) > ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop()
                    && Math.abs(dx) > Math.abs(e.getY() - downY)
                    && (swipeDirs(recyclerView) & (dx > 0 ? RIGHT : LEFT)) != 0;
        } else if (e.getActionMasked() != MotionEvent.ACTION_MOVE) {
            selected = null;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View view = selected.itemView;
        float dx = e.getX() - downX;
        int direction = dx > 0 ? RIGHT : LEFT;
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            view.setTranslationX(dx);
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP
                && Math.abs(dx) > view.getWidth() / 2f && (swipeDirs(recyclerView) & direction) != 0) {
            // Jumps straight to a full row width off-screen, where the library animates the row
            // there; the library also counts a fast fling shorter than half the width as a swipe,
            // which this stub does not.
            view.setTranslationX(dx > 0 ? view.getWidth() : -view.getWidth());
            RecyclerView.ViewHolder swiped = selected;
            selected = null;
            callback.onSwiped(swiped, direction);
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Snaps back at once, whereas the library animates the return and then calls
            // Callback.clearView, which this Callback lacks.
            view.setTranslationX(0);
            selected = null;
        }
    }

    public static abstract class Callback {
        /** The swipe directions shifted left by 8 bits, or'ed with the drag directions shifted by 16. */
        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                       RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);
    }

    public static abstract class SimpleCallback extends Callback {
        private final int dragDirs;
        private final int swipeDirs;

        public SimpleCallback(int dragDirs, int swipeDirs) {
            this.dragDirs = dragDirs;
            this.swipeDirs = swipeDirs;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return swipeDirs << 8 | dragDirs << 16;
        }
    }
}
