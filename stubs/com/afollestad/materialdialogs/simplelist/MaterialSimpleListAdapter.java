// Stand-in for material-dialogs' simplelist.MaterialSimpleListAdapter: the rows (icon and text) of a
// MaterialDialog list; a click on a row goes to its Callback.
package com.afollestad.materialdialogs.simplelist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Each row is a simple_list_item_1 text view with the icon as its left compound drawable. A click
 * reaches the Callback only when MaterialDialog calls select, and select does nothing when the
 * callback is null.
 */
public class MaterialSimpleListAdapter extends BaseAdapter {

    public interface Callback {
        void onMaterialListItemSelected(MaterialDialog dialog, int index, MaterialSimpleListItem item);
    }

    private final List<MaterialSimpleListItem> items = new ArrayList<>();
    private final Callback callback;

    public MaterialSimpleListAdapter(Callback callback) {
        this.callback = callback;
    }

    public void add(MaterialSimpleListItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /** A row of the dialog was clicked. */
    public void select(MaterialDialog dialog, int index) {
        if (callback != null) callback.onMaterialListItemSelected(dialog, index, items.get(index));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MaterialSimpleListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false));
        MaterialSimpleListItem item = items.get(position);
        row.setText(item.content);
        row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
        row.setCompoundDrawablePadding(item.iconPadding);
        return row;
    }
}
