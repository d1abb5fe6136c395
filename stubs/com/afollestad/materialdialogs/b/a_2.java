// Stand-in for material-dialogs' simplelist.MaterialSimpleListAdapter under its obfuscated name
// `b.a_2`, with its Callback as `b.a_2.a_3` (as LayoutAdjustActivity calls them); it is the
// MaterialSimpleListAdapter stand-in, for dialogs built by `f.a_2` and rows built by `b.b.a_2`.
package com.afollestad.materialdialogs.b;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.f;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;

public class a_2 extends MaterialSimpleListAdapter {

    public interface a_3 {
        /** onMaterialListItemSelected(dialog, index, item) */
        void a(f dialog, int which, b item);
    }

    public a_2(final a_3 callback) {
        super(new Callback() {
            @Override
            public void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item) {
                callback.a((f) dialog, index, (b) item);
            }
        });
    }
}
