// Stand-in for material-dialogs' simplelist.MaterialSimpleListItem under its obfuscated name `b.b`
// (as LayoutAdjustActivity calls it), with its Builder as `b.b.a_2`; both are the
// MaterialSimpleListItem stand-in.
package com.afollestad.materialdialogs.b;

import android.content.Context;

import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;

public class b extends MaterialSimpleListItem {

    protected b(MaterialSimpleListItem.Builder builder) {
        super(builder);
    }

    public static class a_2 extends MaterialSimpleListItem.Builder {

        public a_2(Context context) {
            super(context);
        }

        /** build() */
        @Override
        public b a() {
            return new b(this);
        }
    }
}
