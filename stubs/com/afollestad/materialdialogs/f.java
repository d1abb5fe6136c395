// Stand-in for material-dialogs' MaterialDialog under its obfuscated name `f` (as LayoutAdjustActivity
// calls it), with its Builder as `f.a_2`; both are the MaterialDialog stand-in.
package com.afollestad.materialdialogs;

import android.content.Context;

public class f extends MaterialDialog {

    protected f(MaterialDialog.Builder builder) {
        super(builder);
    }

    public static class a_2 extends MaterialDialog.Builder {

        public a_2(Context context) {
            super(context);
        }

        /** build() */
        @Override
        public f d() {
            return new f(this);
        }
    }
}
