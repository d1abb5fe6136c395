/*
 * Feeds a sorted list of game entries into a RecyclerView and supplies the fast-scroll section
 * labels. Entries live in a SortedList whose callback orders them, with up entries first and then
 * by title without extension, and turns every insert, removal, move and change into this adapter's
 * notify calls. Binding picks a cover image from box art, fixed icons or a decoded file, and
 * passes clicks to MainActivity when that is the context. The display preferences are cached by
 * bindSettings, which runs only at construction and in loadBoxArt. loadBoxArt and removeItem
 * change an entry and then rebind the affected rows.
 */
package com.cyderel.retrobox.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v7.util.SortedList;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.AdState;
import com.cyderel.retrobox.MainActivity;
import com.cyderel.retrobox.utility.FileUtils;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class GameListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements FastScrollRecyclerView.SectionedAdapter {
    private Context context = null;
    private LayoutInflater inflater;
    /**
     * Kept sorted by GameItemCallback, so adapter positions are indexes into this list.
     */
    private SortedList<GameItem> items;
    private AdState storage;

    /**
     * Decoded once per adapter; an icon is null if decoding ran out of memory, and setting a null
     * bitmap leaves that row's image empty.
     */
    private Bitmap archiveIcon;
    private Bitmap noImageIcon;
    private Bitmap upIcon;
    private Bitmap folderIcon;

    /**
     * Cached by bindSettings; viewType "simple_list" selects the list layout and any other value
     * selects the card layout.
     */
    private boolean showBoxArt;
    private String viewType;

    public GameListAdapter(Context context, List<GameItem> items) {
        this.context = context;

        inflater = LayoutInflater.from(context);
        storage = new AdState(this.context);

        // The callback holds this adapter, so list changes become notify calls, including the ones
        // from this first addAll.
        this.items = new SortedList<>(GameItem.class, new GameItemCallback(this));
        this.items.addAll(items);

        // On OutOfMemoryError the icon stays null and a collection is requested before the next
        // decode; each of the four icons follows this pattern.
        try {
            archiveIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.unarchive);
        } catch (OutOfMemoryError e) {
            archiveIcon = null;
            System.gc();
        }

        try {
            noImageIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.noimage);
        } catch (OutOfMemoryError e) {
            noImageIcon = null;
            System.gc();
        }

        try {
            folderIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.folder);
        } catch (OutOfMemoryError e) {
            folderIcon = null;
            System.gc();
        }

        try {
            upIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.up);
        } catch (OutOfMemoryError e) {
            upIcon = null;
            System.gc();
        }

        // Must run before any row is created, because onCreateViewHolder reads viewType.
        bindSettings();
    }

    @Override
    public String getSectionName(int position) {
        // Uses the first character of the raw title as the fast-scroll label, so "Tekken" gives
        // "T". An out-of-range position or an empty title gives an empty label.
        if (this.items == null || this.items.size() <= position) {
            return "";
        }

        String title = this.items.get(position).title;

        if (title.length() < 1) {
            return "";
        }

        return title.substring(0, 1);
    }

    @Override
    public int getItemCount() {
        if (this.items == null) {
            return 0;
        }

        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes each row its own view type, so a recycled holder is only
        // reused for the same position.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view;

        // The viewType argument holds a position here and is not used; the layout follows the
        // cached preference.
        if (this.viewType.equals("simple_list")) {
            view = inflater.inflate(R.layout.activity_main_view_list, parent, false);
        } else {
            view = inflater.inflate(R.layout.activity_main_view_card, parent, false);
        }

        return new GameViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int index) {
        final GameViewHolder gameViewHolder = (GameViewHolder)holder;
        // The item is read at the holder's current adapter position. This bind-time value is also
        // captured by both click listeners and passed on to MainActivity.
        final int position = holder.getAdapterPosition();
        final GameItem item = this.items.get(position);
        final String title;
        Bitmap coverImage = null;

        title = item.title;
        gameViewHolder.title.setText(title);

        // The box-art lookup runs on every bind, but its result is used only while the box-art
        // preference is on.
        String coverPath = storage.getBoxArtPath(title);

        // Cover order: stored box art when enabled, then the up icon, then the folder icon. An
        // entry with no coverPath gets the archive icon when its title is an archive type and the
        // no-image icon otherwise. Any other entry gets the file at coverPath decoded. For
        // example, a folder entry with box art off shows folderIcon.
        if (showBoxArt && coverPath != null) {
            coverImage = FileUtils.decodeSampledBitmap(coverPath);
        } else if (item.isUp) {
            coverImage = upIcon;
        } else if (item.isFolder) {
            coverImage = folderIcon;
        } else if (item.coverPath == null) {
            if (FileUtils.isEcm(title) || FileUtils.is7z(title)
                    || FileUtils.isZip(title) || FileUtils.isRar(title)) {
                coverImage = archiveIcon;
            } else {
                coverImage = noImageIcon;
            }
        } else {
            coverImage = FileUtils.decodeSampledBitmap(item.coverPath);
        }

        ((ImageView)gameViewHolder.card.findViewById(R.id.cardArticleImage)).setImageBitmap(coverImage);

        // Outline clipping needs API 21; on older devices the image is drawn unclipped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            gameViewHolder.card.findViewById(R.id.cardArticleImage).setClipToOutline(true);
        }

        // Each listener re-reads the holder's position at click time and ignores the click while
        // that position is negative. It then passes the item found there, together with the
        // bind-time position, to MainActivity.
        View.OnClickListener optionClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GameListAdapter.this.context instanceof MainActivity) {
                    MainActivity activity = (MainActivity)GameListAdapter.this.context;
                    int clickPosition = holder.getAdapterPosition();

                    if (GameListAdapter.this.items == null || clickPosition < 0) {
                        return;
                    }

                    GameItem selectItem = GameListAdapter.this.items.get(clickPosition);

                    activity.showEntryContextMenu(view, selectItem, position);
                }
            }
        };

        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GameListAdapter.this.context instanceof MainActivity) {
                    MainActivity activity = (MainActivity)GameListAdapter.this.context;
                    int clickPosition = holder.getAdapterPosition();

                    if (GameListAdapter.this.items == null || clickPosition < 0) {
                        return;
                    }

                    GameItem selectItem = GameListAdapter.this.items.get(clickPosition);

                    activity.openEntry(selectItem, position);
                }
            }
        };

        gameViewHolder.card.setOnClickListener(click);

        // Up and folder entries get no option menu; INVISIBLE keeps the space the menu takes in
        // the layout.
        if (item.isUp || item.isFolder) {
            gameViewHolder.card.findViewById(R.id.cardArticleOptionMenu).setVisibility(View.INVISIBLE);
        } else {
            gameViewHolder.card.findViewById(R.id.cardArticleOptionMenu).setVisibility(View.VISIBLE);
            gameViewHolder.card.findViewById(R.id.cardArticleOptionMenu).setOnClickListener(optionClick);
        }

        // In the card layouts, tapping the title also opens the option menu, and the title size in
        // sp depends on the grid variant.
        if (!this.viewType.equals("simple_list")) {
            gameViewHolder.card.findViewById(R.id.cardArticleTitle).setOnClickListener(optionClick);
            final TextView cardTitleText = gameViewHolder.card.findViewById(R.id.cardArticleTitle);

            if (this.viewType.equals("grid")) {
                cardTitleText.setTextSize(12);
            } else if (this.viewType.equals("grid_small")) {
                cardTitleText.setTextSize(7);
            } else if (this.viewType.equals("grid_large")) {
                cardTitleText.setTextSize(18);
            }
        }
    }

    /**
     * Finds a cover for one entry, stores it in item.coverPath and rebinds that row; a position
     * past the end is ignored.
     */
    public void loadBoxArt(int position) {
        if (this.items == null || this.items.size() <= position) {
            return;
        }

        GameItem item = this.items.get(position);
        String title = item.title;
        String coverPath = null;

        // Re-reads the preferences, so a changed box-art or view-type setting applies from this
        // call on.
        bindSettings();

        if (showBoxArt) {
            coverPath = storage.getBoxArtPath(item.title);
        } else {
            coverPath = storage.getStateScreenshotPath(title, 0);
        }

        // Without a box art the row falls back to the slot-0 screenshot, or to no image.
        if (coverPath == null) {
            coverPath = storage.getStateScreenshotPath(title, 0);
        }

        item.coverPath = coverPath;

        notifyItemChanged(position);
    }

    /**
     * Deletes the entry's file through storage. The entry is then dropped from the list even if
     * the deletion threw IOException.
     */
    public void removeItem(int position) {
        if (this.items == null || this.items.size() <= position) {
            return;
        }

        GameItem targetItem = this.items.get(position);
        String fileName = targetItem.filePath;

        try {
            File targetFile = new File(fileName);

            storage.deleteRomFile(targetFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // SortedList.remove reports the removal through the callback; the rows from position on
        // are rebound, since each holds its position from binding.
        this.items.remove(targetItem);

        notifyItemRangeChanged(position, getItemCount() - position);
    }

    /**
     * When the keys are absent, box art is off and the layout is "simple_list".
     */
    private void bindSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        this.showBoxArt = preferences.getBoolean("settings_display_show_box_art", false);
        this.viewType = preferences.getString("key_settings_display_view_type", "simple_list");
    }

    /**
     * Connects SortedList to the adapter: ordering and identity come from GameItem fields, and
     * each change report is passed to the matching notify call.
     */
    private static class GameItemCallback extends SortedList.Callback {
        private RecyclerView.Adapter adapter;

        GameItemCallback(RecyclerView.Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((GameItem)o1, (GameItem)o2);
        }

        /**
         * An up entry on the left always compares as smaller. Otherwise an up entry on the right
         * comes first, and all other pairs compare by sort name with case ignored.
         */
        public int compareItems(GameItem item1, GameItem item2) {
            if (item1.isUp && !item2.isUp) {
                return -1;
            }

            if (item1.isUp) {
                return -1;
            }

            if (item2.isUp) {
                return 1;
            }

            return item1.getSortName().compareToIgnoreCase(item2.getSortName());
        }

        @Override
        public void onInserted(int position, int count) {
            adapter.notifyItemRangeInserted(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            adapter.notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            adapter.notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onChanged(int position, int count) {
            adapter.notifyItemRangeChanged(position, count);
        }

        @Override
        public boolean areItemsTheSame(Object o1, Object o2) {
            return isSameItem((GameItem)o1, (GameItem)o2);
        }

        /**
         * Identity is the title alone, so SortedList treats entries with equal titles that also
         * compare equal as one entry.
         */
        public boolean isSameItem(GameItem item1, GameItem item2) {
            return item1.title.equals(item2.title);
        }

        @Override
        public boolean areContentsTheSame(Object o1, Object o2) {
            return isSameContent((GameItem)o1, (GameItem)o2);
        }

        /**
         * Returning false means SortedList reports every matched entry as changed, so its row is
         * rebound.
         */
        public boolean isSameContent(GameItem item1, GameItem item2) {
            return false;
        }
    }

    /**
     * Holds the title text and the card; the other child views are looked up through card at bind
     * time.
     */
    private static class GameViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        CardView card;

        public GameViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.cardArticleTitle);
            card = itemView.findViewById(R.id.cardView);
        }
    }
}
