/*
 * Lists the stored macros, lets the user check rows to edit, toggle or delete them, and adds or
 * updates macros from the results of MacroEditActivity. On create it loads ControllerProfileStore,
 * whose parallel names, buttons, intervals and enabled lists are indexed by row position, and
 * reloadList turns them into MacroItem rows. Tapping a row starts a contextual action mode whose
 * menu acts on the checked positions. Edit and add both launch MacroEditActivity with requestCode,
 * and onActivityResult tells an add from an update by whether the returned MACRO_ID is past the
 * end of the store. Each change writes the store first and then the adapter, so row positions stay
 * in step with store indices.
 */
package com.cyderel.retrobox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.ads.BannerAdManager;
import com.cyderel.retrobox.controller2.ControllerProfileStore;

import java.util.ArrayList;
import java.util.List;

public class MacroActivity extends AppCompatActivity {
    private AdState configStore;
    /**
     * Backing store whose lists share indices with the list rows, so index pos in names, buttons,
     * intervals and enabled all describe row pos.
     */
    private ControllerProfileStore macroStore;
    /**
     * Last dialog shown (delete confirmation or help), kept so onDestroy can dismiss it if it is
     * still on screen.
     */
    private AlertDialog dialog;
    private BannerAdManager bannerAdManager;
    private ListView listView;
    /**
     * Current contextual action mode, or null when none is open; the row click listener starts one
     * only when this is null, and onDestroyActionMode clears it.
     */
    private ActionMode actionMode;

    /**
     * Request code shared by the add and edit launches; onActivityResult handles only results that
     * carry it.
     */
    private final int requestCode = 100;
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_macro_selected_item, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (listView == null) {
                return false;
            }

            // With several rows checked, edit and select are hidden because they act only on the
            // first checked position; with exactly one they are shown again. The invalidate() in
            // the row click listener reruns this after each tap.
            int count = listView.getCheckedItemCount();
            MenuItem actionSelect = menu.findItem(R.id.action_select);
            MenuItem actionEdit = menu.findItem(R.id.action_edit);
            if (count > 1) {
                actionSelect.setVisible(false);
                actionEdit.setVisible(false);
            } else if (count == 1) {
                actionSelect.setVisible(true);
                actionEdit.setVisible(true);
            }
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            // Positions are read before mode.finish() below clears the ListView's choices; the
            // delete dialog's listener uses this captured list after that has happened.
            final ArrayList<Integer> positionList = getCheckedPositions(listView);
            if (positionList.size() == 0) {
                return true;
            }
            // Positions come back in ascending order, so this is the lowest checked row; edit and
            // select use only this one.
            final int pos = positionList.get(0);

            switch (item.getItemId()) {
                case R.id.action_edit: {
                    Intent intent = new Intent(MacroActivity.this, MacroEditActivity.class);
                    // The store index travels as MACRO_ID and comes back unchanged, so
                    // onActivityResult sees a value below the store size and updates in place.
                    intent.putExtra("MACRO_ID", pos);
                    intent.putExtra("MACRO_NAME", macroStore.names.get(pos));
                    intent.putExtra("MACRO_CODE", macroStore.buttons.get(pos));
                    intent.putExtra("MACRO_TIME", macroStore.intervals.get(pos));
                    startActivityForResult(intent, requestCode);
                    break;
                }
                case R.id.action_select: {
                    // Toggles the macro's enabled flag in the store, then rebuilds the list so the
                    // active icon reflects the new flag.
                    boolean enabled = macroStore.enabled.get(pos);
                    macroStore.setSelected(pos, !enabled);
                    reloadList();
                    break;
                }
                case R.id.action_delete:
                    AlertDialog.Builder builder = new AlertDialog.Builder(MacroActivity.this);
                    builder.setTitle(R.string.string_delete);
                    builder.setMessage(R.string.action_delete_confirm);
                    builder.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Removes from the highest position down so earlier removals don't
                            // shift the rest: for checked positions 1 and 3, removing 1 first
                            // would move the old row 4 into index 3 and delete the wrong macro.
                            for (int j = positionList.size() - 1; j >= 0; j--) {
                                macroStore.remove(positionList.get(j));
                            }
                            reloadList();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, null);
                    dialog = builder.create();
                    dialog.show();
                    break;
            }
            // Every action ends the action mode, which runs onDestroyActionMode and unchecks all
            // rows.
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing this lets the next row tap start a fresh action mode.
            actionMode = null;
            listView.clearChoices();

            // 全てのアイテムのチェック状態をリセット
            MacroAdapter adapter = (MacroAdapter) listView.getAdapter();
            // Clears each row's selected flag, which getView uses for the highlight background;
            // the remove-and-insert at the same index keeps row order unchanged.
            for (int i = 0; i < adapter.getCount(); i++) {
                MacroItem item = adapter.getItem(i);
                MacroItem newItem = item;

                adapter.remove(item);
                newItem.selected = false;

                adapter.insert(newItem, i);
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_macro);

        actionMode = null;
        setupToolbar();

        configStore = new AdState(this);
        macroStore = new ControllerProfileStore(this);
        // The store must be loaded before reloadList reads its lists.
        macroStore.load();
        reloadList();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_macro, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id) {
            case R.id.action_add: {
                Intent intent = new Intent(this, MacroEditActivity.class);
                // An index one past the last macro marks the request as an add, because
                // onActivityResult calls addMacro when position >= size. A new macro starts with
                // no name, no code and an interval of 60.
                intent.putExtra("MACRO_ID", macroStore.enabled.size());
                intent.putExtra("MACRO_NAME", "");
                intent.putExtra("MACRO_CODE", "");
                intent.putExtra("MACRO_TIME", 60);
                startActivityForResult(intent, requestCode);
                return true;
            }
            case R.id.action_help: {
                showHelpDialog();
                return true;
            }
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (bannerAdManager != null) {
            bannerAdManager.pauseAd();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAdManager != null) {
            bannerAdManager.resumeAd();
        }
    }

    @Override
    public void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (bannerAdManager != null) {
            bannerAdManager.destroyAd();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Reports RESULT_OK with an empty intent to the screen that started this one, whether
        // leaving by back, the up button or any other finish.
        setResult(Activity.RESULT_OK, new Intent());
        super.finish();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == requestCode && result == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            int position = bundle.getInt("MACRO_ID");
            String name = bundle.getString("MACRO_NAME");
            String codes = bundle.getString("MACRO_CODE");
            int speed = bundle.getInt("MACRO_TIME", 60);
            // A blank code string means the editor returned no operations, so nothing is stored;
            // an add that was never filled in is dropped here.
            if (codes == null || codes.equals("")) {
                return;
            }

            // Example: with 3 stored macros, an add arrives with MACRO_ID 3, which is not below 3,
            // so it is appended; an edit of row 1 arrives with 1 and is updated.
            if (position >= macroStore.enabled.size()) {
                addMacro(name, speed, codes);
            } else {
                updateMacro(position, name, speed, codes);
            }
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(R.string.context_menu_item_macro);
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Display copy of one stored macro: active mirrors the store's enabled flag and drives the
     * icon, and selected mirrors the ListView check state and drives the highlight.
     */
    private class MacroItem {
        String name;
        String code;
        boolean active = true;
        boolean selected = false;
    }

    /**
     * 画面のリストを作成する.
     */
    private void reloadList() {
        // データを用意
        ArrayList<MacroItem> list = new ArrayList<>();
        // names, buttons and enabled are read at the same index, so they must all have the same
        // length.
        for (int i = 0; i < macroStore.names.size(); i++) {
            MacroItem item = new MacroItem();
            item.name = macroStore.names.get(i);
            item.code = macroStore.buttons.get(i);
            item.active = macroStore.enabled.get(i);
            list.add(item);
        }

        // Looked up on each call; when the layout has no such list, listView stays null and the
        // action mode's prepare step returns early.
        listView = (ListView) findViewById(R.id.lv_macro);
        if (listView == null) {
            return;
        }

        // アダプター
        final MacroAdapter adapter = new MacroAdapter(this, R.layout.activity_macro_list_item, list);
        // A new adapter replaces the old one on each reload, so the selected flags of the old rows
        // are discarded.
        listView.setAdapter(adapter);

        listView.setFastScrollEnabled(false);
        listView.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);

        // クリックリスナー
        listView.setItemsCanFocus(true);
        // In multiple choice mode, performItemClick toggles the row's checked state before calling
        // the listener below, so the checked positions read there already include this tap.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listView = (ListView) parent;

                // クリックされたアイテムを取得
                MacroItem item = (MacroItem) listView.getItemAtPosition(position);
                MacroAdapter adapter = (MacroAdapter) listView.getAdapter();

                switch (view.getId()) {
                    default:
                        break;
                }

                // The first tap starts action mode; later taps reuse the one already open.
                if (actionMode == null) {
                    actionMode = startSupportActionMode(actionModeCallback);
                }
                ArrayList<Integer> positionList = getCheckedPositions(MacroActivity.this.listView);
                MacroItem newItem = item;

                adapter.remove(item);
                // The tapped row is highlighted only if the tap left it checked, so tapping a
                // checked row again removes its highlight.
                newItem.selected = positionList.contains(position);
                adapter.insert(newItem, position);
                adapter.notifyDataSetChanged();

                int count = MacroActivity.this.listView.getCheckedItemCount();
                int total = MacroActivity.this.listView.getCount();
                // Shows checked over total, e.g. 2 of 5 rows checked gives 2/5; invalidate() then
                // reruns onPrepareActionMode so edit and select hide once more than one row is
                // checked.
                actionMode.setTitle(count + "/" + total);
                actionMode.invalidate();
            }
        });
    }

    /**
     * 選択されている位置の一覧を即得する.
     *
     * @param listView 対象ListView
     * @return 選択されている位置の一覧
     */
    public ArrayList<Integer> getCheckedPositions(final ListView listView) {
        // Keys come out in ascending order because SparseBooleanArray keeps them sorted. The array
        // can hold false entries for rows that were unchecked again, so only true values are
        // taken. The result is empty when nothing is checked or the list keeps no choice state.
        SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
        ArrayList<Integer> checkedPositionList = new ArrayList<>();

        if (checkedPositions == null) {
            return checkedPositionList;
        }

        int size = checkedPositions.size();
        for (int i = 0; i < size; i++) {
            if (checkedPositions.valueAt(i)) {
                checkedPositionList.add(checkedPositions.keyAt(i));
            }
        }
        return checkedPositionList;
    }

    /**
     * マクロを追加する.
     *
     * @param name  マクロの名称
     * @param speed 実行する間隔
     * @param codes ボタンコード
     * @return 追加の成否
     */
    private Boolean addMacro(String name, int speed, String codes) {
        // The adapter changes only if the store accepted the macro, which keeps rows and store
        // indices aligned.
        if (!macroStore.add(name, speed, codes)) {
            return false;
        }

        MacroAdapter adapter = (MacroAdapter) listView.getAdapter();
        MacroItem item = new MacroItem();
        // The new row is shown with its active icon hidden until the user toggles it with select.
        item.active = false;
        item.code = codes;
        item.name = name;

        adapter.add(item);
        adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * マクロを更新する.
     *
     * @param pos   更新するマクロのID
     * @param name  マクロの名称
     * @param speed 実行する間隔
     * @param codes ボタンコード
     * @return 更新の成否
     */

    private Boolean updateMacro(int pos, String name, int speed, String codes) {
        // Keeps the macro's current enabled flag, since the editor returns only the name, code and
        // interval.
        Boolean active = macroStore.enabled.get(pos);
        if (!macroStore.update(name, speed, codes, active, pos)) {
            return false;
        }

        MacroAdapter adapter = (MacroAdapter) listView.getAdapter();

        // Replaces the row object at pos and reinserts at the same index, so row order still
        // matches the store.
        MacroItem item = adapter.getItem(pos);
        adapter.remove(item);

        MacroItem newItem = new MacroItem();
        newItem.active = active;
        newItem.code = codes;
        newItem.name = name;
        adapter.insert(newItem, pos);
        adapter.notifyDataSetChanged();

        return true;
    }

    /**
     * 画面のアダプター.
     */
    private class MacroAdapter extends ArrayAdapter<MacroItem> {
        private LayoutInflater inflater;

        MacroAdapter(Context context, int id, java.util.List<MacroItem> objects) {
            super(context, id, objects);

            // インフレータを取得
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * ListViewの各行のViewを準備をする.
         *
         * @param position    ListViewの何行目か
         * @param convertView 以前のViewの情報
         * @param parent      このコールバックはどのViewに紐づくか 親のComponentContainer
         * @return 行となるView
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            MacroItem item = getItem(position);

            // Row views can be recycled, so every field and the background are set below on each
            // call.
            View view = convertView;
            if (convertView == null) {
                view = inflater.inflate(R.layout.activity_macro_list_item, null);
            }

            // Clicks on the inner layout are forwarded through performItemClick, so the ListView
            // toggles the row's check and runs its item click listener.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ListView listView = (ListView) parent;
                    listView.performItemClick(v, position, v.getId());
                }
            };

            // 選択されているマクロ
            ImageView iconActive = (ImageView) view.findViewById(R.id.iv_macro_active);
            TextView titleName = (TextView) view.findViewById(R.id.tv_macro_name);
            TextView titleCode = (TextView) view.findViewById(R.id.tv_macro_code);
            final LinearLayout linear = (LinearLayout) view.findViewById(R.id.linear_layout_main);
            linear.setOnClickListener(listener);

            iconActive.setVisibility(item.active ? View.VISIBLE : View.INVISIBLE);
            titleName.setText(item.name);
            titleCode.setText(item.code);

            // 選択行の背景を設定する
            view.setBackgroundColor(Color.WHITE);
            if (item.selected) {
                view.setBackgroundColor(Color.rgb(0, 188, 212));
            }
            return view;
        }
    }

    /**
     * ヘルプを表示する.
     */
    private void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.action_help);
        builder.setMessage(R.string.settings_macro_help_message);
        builder.setPositiveButton(android.R.string.ok, null);
        dialog = builder.create();
        dialog.show();
    }
}
