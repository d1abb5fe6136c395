// Stand-in for FastScrollRecyclerView (com.simplecityapps.recyclerview_fastscroll): a RecyclerView
// with a scroll thumb at its right edge; dragging the thumb scrolls the list and shows the section
// name that a SectionedAdapter gives for the first visible item.
package com.simplecityapps.recyclerview_fastscroll.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FastScrollRecyclerView extends RecyclerView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbWidth;
    private boolean thumbDragging;

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        // None of the library's fast-scroll XML attributes are read, so the thumb and popup sizes
        // and colours are fixed.
        super(context, attrs);
        thumbWidth = 8 * getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(4 * thumbWidth);
    }

    private int scrollRange() {
        return computeVerticalScrollRange() - getHeight();
    }

    private float thumbHeight() {
        return Math.max(6 * thumbWidth, (float) getHeight() * getHeight() / computeVerticalScrollRange());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (scrollRange() <= 0) {
            return;
        }
        float top = getScrollY() + getScrollY() * (getHeight() - thumbHeight()) / scrollRange();
        paint.setColor(Color.GRAY);
        // The thumb is drawn whenever the list can scroll, while the library by default hides it
        // again once scrolling stops.
        canvas.drawRect(getWidth() - thumbWidth, top, getWidth(), top + thumbHeight(), paint);
        int position = getLayoutManager() instanceof android.support.v7.widget.LinearLayoutManager
                ? ((android.support.v7.widget.LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition()
                : NO_POSITION;
        if (thumbDragging && position != NO_POSITION && getAdapter() instanceof SectionedAdapter) {
            String section = ((SectionedAdapter) getAdapter()).getSectionName(position);
            float centerX = getWidth() - 10 * thumbWidth;
            float centerY = top + thumbHeight() / 2;
            canvas.drawCircle(centerX, centerY, 5 * thumbWidth, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(section, centerX, centerY - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && scrollRange() > 0
                && e.getX() >= getWidth() - 3 * thumbWidth) {
            thumbDragging = true;
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!thumbDragging) {
            return super.onTouchEvent(e);
        }
        float fraction = (e.getY() - thumbHeight() / 2) / (getHeight() - thumbHeight());
        scrollTo(0, Math.round(Math.max(0, Math.min(1, fraction)) * scrollRange()));
        if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            thumbDragging = false;
        }
        invalidate();
        return true;
    }

    public interface SectionedAdapter {
        String getSectionName(int position);
    }
}
