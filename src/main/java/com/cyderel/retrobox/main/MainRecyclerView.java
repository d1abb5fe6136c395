/*
 * A fast-scroll RecyclerView that shows game entries as a list or a grid, chosen by the view-type
 * preference. setItems builds a new GameListAdapter, sets up optional swipe removal and restores a
 * per-console scroll position written by saveScrollPosition. The grid column count comes from the
 * measured width in 144dp steps and is recomputed whenever onMeasure sees a new width. loadBoxArt
 * and removeItem pass through to the adapter and do nothing when none is set.
 */
package com.cyderel.retrobox.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.cyderel.retrobox.console.ConsoleSettings;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.List;

public class MainRecyclerView extends FastScrollRecyclerView {

    private Context context = null;
    private ItemTouchHelper touchHelper;
    private int lastWidth;
    private GridLayoutManager gridLayoutManager;
    /**
     * Column count for grid layouts; it is 2 until a width has been measured.
     */
    private int spanCount;

    public MainRecyclerView(Context context, AttributeSet attr) {
        super(context, attr);

        this.context = context;

        spanCount = 2;
        setupLayoutManager(spanCount);
    }

    public void setItems(Context context, List<GameItem> items, boolean isLauncher) {
        if (touchHelper != null) {
            // Detach the previous helper by moving it onto a throwaway view
            touchHelper.attachToRecyclerView(new RecyclerView(getContext()) {
                @Override
                public View findChildViewUnder(float x, float y) {
                    return super.findChildViewUnder(x, y);
                }
            });
            touchHelper = null;
        }

        // Outside launcher mode, swiping a row left or right removes its entry and, through the
        // adapter, its file. Dragging is off because the drag flags are 0.
        if (!isLauncher) {
            touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0,
                    ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                      RecyclerView.ViewHolder target) {
                    return true;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    final int position = viewHolder.getAdapterPosition();

                    removeItem(position);
                }
            });

            touchHelper.attachToRecyclerView(this);
        }

        // Resetting the width makes the next onMeasure recompute the span count.
        lastWidth = 0;

        this.context = context;

        setAdapter(new GameListAdapter(this.context, items));

        // With lastWidth at 0 this gives 1 column (2 for grid_small) until onMeasure reports a
        // real width.
        updateSpanCount();

        final ConsoleSettings settings = new ConsoleSettings(this.context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The key carries a per-console suffix, so each console keeps its own position; 0 or a
        // position past the end does not scroll.
        final int lastPosition = preferences.getInt(settings.appendConsoleSuffix("GAME_LIST_POSITION"), 0);

        if (lastPosition > 0 && lastPosition < items.size()) {
            scrollToPosition(lastPosition);
        }
    }

    public void loadBoxArt(int position) {
        GameListAdapter adapter = (GameListAdapter)getAdapter();

        if (adapter == null) {
            return;
        }

        adapter.loadBoxArt(position);
    }

    public void removeItem(int position) {
        GameListAdapter adapter = (GameListAdapter)getAdapter();

        if (adapter == null) {
            return;
        }

        adapter.removeItem(position);
    }

    public void saveScrollPosition() {
        LayoutManager manager = getLayoutManager();
        int scrollPosition = 0;

        if (manager != null) {
            // GridLayoutManager extends LinearLayoutManager, so grid layouts also save their first
            // visible item; any other manager saves 0.
            if (manager instanceof LinearLayoutManager) {
                LinearLayoutManager linearManager = (LinearLayoutManager)manager;
                scrollPosition = linearManager.findFirstVisibleItemPosition();
            }
        }

        final ConsoleSettings settings = new ConsoleSettings(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(settings.appendConsoleSuffix("GAME_LIST_POSITION"), scrollPosition);
        editor.apply();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        // Only a change in width triggers a recount, and a list layout ignores the new count.
        if (lastWidth != getMeasuredWidth()) {
            lastWidth = getMeasuredWidth();

            computeSpanCount();

            if (!getViewType().equals("simple_list")) {
                if (gridLayoutManager != null) {
                    gridLayoutManager.setSpanCount(spanCount);
                }
            }
        }
    }

    /**
     * A list layout always gets a new LinearLayoutManager. A grid reuses its GridLayoutManager
     * with the new count, or creates one when coming from the list layout.
     */
    public void updateSpanCount() {
        computeSpanCount();

        if (!getViewType().equals("simple_list")) {
            if (gridLayoutManager != null) {
                gridLayoutManager.setSpanCount(spanCount);
            } else {
                setupLayoutManager(spanCount);
            }
        } else {
            setupLayoutManager(spanCount);
        }
    }

    private void setupLayoutManager(int spanCount) {
        if (getViewType().equals("simple_list")) {
            setLayoutManager(new LinearLayoutManager(context));
            gridLayoutManager = null;
        } else {
            gridLayoutManager = new GridLayoutManager(context, spanCount);
            setLayoutManager(gridLayoutManager);
        }

        setHasFixedSize(true);
    }

    private void computeSpanCount() {
        DisplayMetrics m = getResources().getDisplayMetrics();
        // Converts the width to columns of 144dp, truncated: 1080px at density 3 gives 2.
        // grid_large subtracts 2 and grid_small adds 2, and the result is never below 1.
        int width = (int)(lastWidth / (144.0f * m.density));
        String viewType = getViewType();

        switch (viewType) {
            case "grid_large":
                width -=2;
                break;

            case "grid_small":
                width +=2;
                break;

            default:
                width +=0;
                break;
        }

        spanCount = Math.max(1, width);
    }

    /**
     * Read fresh on each call; uses the same key and default as the adapter's cached copy.
     */
    private String getViewType() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("key_settings_display_view_type", "simple_list");
    }
}
