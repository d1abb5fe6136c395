// Stand-in for material-dialogs' simplelist.MaterialSimpleListItem: one row (icon, text, id) of a
// MaterialSimpleListAdapter. One-letter members are the names the sources call.
package com.afollestad.materialdialogs.simplelist;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class MaterialSimpleListItem {

    final Drawable icon;
    final CharSequence content;
    final int iconPadding;
    private final long id;

    protected MaterialSimpleListItem(Builder builder) {
        icon = builder.icon;
        content = builder.content;
        iconPadding = builder.iconPadding;
        id = builder.id;
    }

    /** getId() */
    public long e() {
        return id;
    }

    @Override
    public String toString() {
        return String.valueOf(content);
    }

    public static class Builder {
        private final Context context;
        private Drawable icon;
        private CharSequence content;
        private int iconPadding;
        private long id;

        public Builder(Context context) {
            this.context = context;
        }

        /** id(long) */
        public Builder a(long itemId) { id = itemId; return this; }

        /** content(string res) */
        public Builder b(int contentRes) { content = context.getText(contentRes); return this; }

        /** icon(drawable res) */
        public Builder a(int iconRes) { icon = context.getDrawable(iconRes); return this; }

        /** iconPadding(px) */
        public Builder c(int padding) { iconPadding = padding; return this; }

        /** build() */
        public MaterialSimpleListItem a() {
            return new MaterialSimpleListItem(this);
        }
    }
}
