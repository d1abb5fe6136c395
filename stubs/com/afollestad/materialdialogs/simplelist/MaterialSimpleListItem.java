// Stand-in for material-dialogs' simplelist.MaterialSimpleListItem: one row (icon, text, id) of a
// MaterialSimpleListAdapter: only the members that the sources call.
package com.afollestad.materialdialogs.simplelist;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * An unchanging row that its Builder resolves from resources when each setter runs. toString gives
 * the content, or the text "null" when no content was set.
 */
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

    public long getId() {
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

        public Builder id(long itemId) { id = itemId; return this; }

        /** string res */
        public Builder content(int contentRes) { content = context.getText(contentRes); return this; }

        /** drawable res */
        public Builder icon(int iconRes) { icon = context.getDrawable(iconRes); return this; }

        /** px */
        public Builder iconPadding(int padding) { iconPadding = padding; return this; }

        public MaterialSimpleListItem build() {
            return new MaterialSimpleListItem(this);
        }
    }
}
