/*
 * Edits one macro's name, interval and ordered button operations and hands the result back to
 * MacroActivity. onCreate unpacks the intent extras into macroName, intervalTime and macroCodes, a
 * list that ends with a blank entry used as the slot for the next operation. After each edit,
 * populateSettings rebuilds the whole list from those fields. Tapping a row opens a dialog for it:
 * row 0 is the name, row 1 the interval, and each later row one operation. finish() joins the
 * operations into a comma string and returns them with RESULT_OK, so leaving the screen returns
 * the edits.
 */
package com.cyderel.retrobox;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.afollestad.materialdialogs.MaterialDialog;
import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.console.ConsoleSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MacroEditActivity extends AppCompatActivity {
    private ConsoleSettings optionsProvider;

    private ListView settingsList;
    private List<Map<String, String>> settingsItems;

    /**
     * Row last tapped; saved and restored with the instance state.
     */
    private int selectedRow;
    /**
     * 前回までの表示済み先頭項目ID.
     */
    private int firstVisiblePosition;

    private int macroId;
    private String macroName;
    /**
     * Operations in order, one button name each; the last entry is the blank slot that becomes a
     * new operation when set, and finish() leaves it out.
     */
    private ArrayList<String> macroCodes;
    private int intervalTime;

    private MaterialDialog materialDialog;
    private AlertDialog dialog;

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; each field must be
     * written and read under the same key.
     */
    private final String keyOperation = "OPERATION_BTN";
    private final String keyItemNum = "ITEM_NUM";
    private final String keyMacroId = "USER_MACRO_ID";
    private final String keyMacroName = "USER_MACRO_NAME";
    private final String keyMacroCode = "USER_MACRO_CODE";
    private final String keyMacroTime = "USER_MACRO_TIME";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_macro_edit);

        setupToolbar();

        optionsProvider = new ConsoleSettings(this);
        macroId = getIntent().getIntExtra("MACRO_ID", 0);
        macroName = getIntent().getStringExtra("MACRO_NAME");

        String macroAllCodes = getIntent().getStringExtra("MACRO_CODE");
        // Example: "A,B" splits to [A, B] and a blank slot is appended, giving [A, B, ""]. A blank
        // code string splits to a single blank entry, which already serves as the slot, so nothing
        // is appended.
        String macroCode[] = macroAllCodes.split(",");
        macroCodes = new ArrayList<String>();
        for (int i = 0; i < macroCode.length; i++) {
            macroCodes.add(macroCode[i]);
        }
        if (!macroCode[0].equals("")) {
            macroCodes.add("");
        }

        intervalTime = getIntent().getIntExtra("MACRO_TIME", 60);

        // MacroActivity sends an empty name for a new macro, so a default name is shown and
        // returned instead.
        if (macroName.equals("")) {
            macroName = getString(R.string.settings_macro_default_item_name);
        }

        selectedRow = 0;
        firstVisiblePosition = 0;
        populateSettings();
    }

    /**
     * インスタンスの状態を保存する.
     * アプリのバックグラウンド復帰、画面回転等に対応
     *
     * @param outState 保存状態
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves every editing field, so a rotation or a restore of the process keeps edits not yet
        // returned.
        super.onSaveInstanceState(outState);
        if (outState == null) {
            return;
        }
        outState.putInt(keyOperation, selectedRow);
        outState.putInt(keyItemNum, firstVisiblePosition);
        outState.putInt(keyMacroId, macroId);
        outState.putString(keyMacroName, macroName);
        outState.putStringArrayList(keyMacroCode, macroCodes);
        outState.putInt(keyMacroTime, intervalTime);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }
        // Each key is checked, so a field missing from the bundle keeps the value onCreate took
        // from the intent.
        if (savedInstanceState.containsKey(keyOperation)) {
            selectedRow = savedInstanceState.getInt(keyOperation);
        }
        if (savedInstanceState.containsKey(keyItemNum)) {
            firstVisiblePosition = savedInstanceState.getInt(keyItemNum);
        }
        if (savedInstanceState.containsKey(keyMacroId)){
            macroId = savedInstanceState.getInt(keyMacroId);
        }

        if (savedInstanceState.containsKey(keyMacroName)){
            macroName = savedInstanceState.getString(keyMacroName);
        }

        if (savedInstanceState.containsKey(keyMacroCode)){
            macroCodes = savedInstanceState.getStringArrayList(keyMacroCode);
        }

        if (savedInstanceState.containsKey(keyMacroTime)){
            intervalTime = savedInstanceState.getInt(keyMacroTime);
        }
        // Rebuilds the list because onCreate already populated it from the intent values.
        populateSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // finish() here returns the edits to MacroActivity.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (materialDialog != null && materialDialog.isShowing()) {
            materialDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        Intent intent = new Intent(getApplicationContext(), MacroActivity.class);
        intent.putExtra("MACRO_ID", macroId);
        intent.putExtra("MACRO_NAME", macroName);
        String outputCodes = "";
        // Joins the entries before the last one, which is the blank slot, and stops at the first
        // blank. Example: [A, B, ""] has size 3, so i runs from 0 to 1; i=0 adds "A,", and i=1
        // adds "B" with no comma since 1 equals size - 2, giving "A,B". The list [""] yields an
        // empty string, which MacroActivity ignores.
        for (int i = 0; i < macroCodes.size() - 1; i++) {

            if (macroCodes.get(i).equals("")) {
                break;
            }
            outputCodes += macroCodes.get(i);
            if (i != macroCodes.size() - 2) {
                outputCodes += ",";
            }
        }
        intent.putExtra("MACRO_CODE", outputCodes);
        intent.putExtra("MACRO_TIME", intervalTime);
        // Set on every finish(), including the up button, so leaving the screen returns the edits.
        setResult(Activity.RESULT_OK, intent);

        super.finish();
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

    private void populateSettings() {
        // Two fixed rows come before one row per operation, so keys has macroCodes.size() + 2
        // entries. Row i >= 2 shows macroCodes[i - 2] labelled operation i - 1, so row 2 is
        // operation 1.
        String[] keys = new String[macroCodes.size() + 2];
        String[] values = new String[keys.length];

        keys[0] = getString(R.string.settings_ext_controller_name);
        keys[1] = getString(R.string.settings_macro_operation_interval_time);

        for (int i = 2; i < keys.length; i++) {
            keys[i] = getString(R.string.operation) + (i - 1);
        }

        values[0] = macroName;
        values[1] = String.valueOf(intervalTime);
        for (int i = 2; i < values.length; i++) {
            values[i] = macroCodes.get(i - 2);
        }

        // The map list is rebuilt from the fields on each call, so edits must go into macroName,
        // intervalTime or macroCodes before this runs.
        settingsItems = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            Map<String, String> item = new HashMap<>();
            item.put("main", keys[i]);
            item.put("sub", values[i]);
            settingsItems.add(item);
        }

        SimpleAdapter adapter = new SimpleAdapter(this
                , settingsItems
                , android.R.layout.simple_list_item_2
                , new String[]{"main", "sub"}
                , new int[]{android.R.id.text1, android.R.id.text2}
        );

        settingsList = (ListView) findViewById(R.id.lv_macro_settings);
        if (settingsList == null) {
            return;
        }
        settingsList.setAdapter(adapter);
        // Restores the scroll position recorded at the last tap, since a new adapter would
        // otherwise start at the top.
        settingsList.setSelection(firstVisiblePosition);

        // 項目をクリック
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i < 0) {
                    return;
                }

                // Recorded before the dialog opens because the edit will rebuild the adapter.
                firstVisiblePosition = adapterView.getFirstVisiblePosition();
                selectedRow = i;
                showEditDialog(i);
            }
        });
    }

    /**
     * 編集ダイアログを表示.
     *
     * @param row 対象行
     */
    private void showEditDialog(final int row) {
        // Row 0 edits the name as free text; only the decision button stores it.
        if (row == 0) {
            final EditText input = new EditText(this);
            input.setText(settingsItems.get(row).get("sub"));
            input.setInputType(InputType.TYPE_CLASS_TEXT);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.settings_ext_controller_name);
            builder.setView(input);
            builder.setPositiveButton(R.string.dialog_decision, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String value = input.getText().toString();
                    macroName = value;
                    updateItem(row, macroName);
                }
            });
            builder.setNegativeButton(R.string.string_cancel, null);
            dialog = builder.create();
            dialog.show();
        } else if (row == 1) { // 実行する間隔
            // Row 1 edits the interval as a number of 2 to 4 characters, prefilled with the
            // current value.
            materialDialog = new MaterialDialog.Builder(this).title(R.string.settings_macro_operation_interval_time)
                    .content(R.string.settings_macro_operation_interval_time_hint)
                    .inputRangeRes(2, 4, R.color.spb_default_color)
                    .inputType(InputType.TYPE_CLASS_NUMBER)
                    .input(null, String.valueOf(intervalTime), new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog materialDialog, CharSequence input) {
                            // A negative value is stored as 10; any other value is kept as typed.
                            int inputTime = Integer.valueOf(input.toString());
                            if (inputTime < 0) {
                                inputTime = 10;
                            }
                            intervalTime = inputTime;
                            updateItem(row, String.valueOf(intervalTime));
                        }
                    })
                    .build();
            materialDialog.show();
        } else {
            // Rows from 2 on pick a button name from ConsoleSettings with nothing preselected, and
            // the choice replaces operation row - 2.
            final String[] options = optionsProvider.getButtonNames();
            materialDialog = new MaterialDialog.Builder(this)
                    .title(getString(R.string.operation) + (row - 1))
                    .items(options)
                    .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence keyCode) {
                            if (i < 0) {
                                return true;
                            }
                            // Setting the blank last slot makes updateItem append a new blank
                            // slot.
                            macroCodes.set(row - 2, options[i]);
                            updateItem(row, options[i]);
                            return true;
                        }
                    })
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, com.afollestad.materialdialogs.DialogAction dialogAction) {
                            // Nothing is deleted when there are no operations or the row is not an
                            // operation row.
                            if (macroCodes == null || macroCodes.size() == 0 || row < 2 || row - 2 == macroCodes.size() - 1) {
                                return;
                            } else {
                                // The blank trailing row is kept, as finish() leaves out the last
                                // entry.
                                macroCodes.remove(row - 2);
                                // macroCodes is changed first because removeItem rebuilds every
                                // row from it.
                                removeItem(row);
                            }
                        }
                    })
                    .neutralText(R.string.string_delete)
                    .positiveText(R.string.dialog_decision)
                    .build();
            materialDialog.show();
        }
    }

    /**
     * 編集した項目をリストに適用する.
     *
     * @param row   変更する項目
     * @param value 変更した値
     */
    private void updateItem(int row, String value) {
        // This map edit lasts only until populateSettings rebuilds the list from the fields, which
        // callers update first.
        Map<String, String> item = settingsItems.get(row);
        item.put("sub", value);
        settingsItems.set(row, item);
        // When the edited row is the last one, the blank slot has just been filled, so a new blank
        // slot is added. Example: [A, ""] gives rows 0 to 3; setting row 3 to B makes [A, B], 3
        // equals 2 + 2 - 1, and the list becomes [A, B, ""].
        if (row == macroCodes.size() + 2 - 1) {
            macroCodes.add("");
        }
        populateSettings();
    }

    /**
     * 項目を削除する.
     *
     * @param row 変更する項目
     */
    private void removeItem(int row) {
        // The rebuild uses macroCodes, so removing the map alone does not change what is shown;
        // callers remove the matching entry first.
        settingsItems.remove(row);
        populateSettings();
    }
}
