/*
 * Keeps a list of saved controller mappings in step with a ControllerDatabase: each refresh
 * reloads every controller and shows their names by position. Adding and tapping both keep the
 * mapping being worked on in editing and start the edit screen for a result. onActivityResult then
 * copies the returned name, descriptor, player and button values onto that same object and saves
 * it. Button values travel as an integer list ordered like the console's button map, so both
 * directions rely on that order.
 */
package com.cyderel.retrobox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.controller.ControllerDatabase;
import com.cyderel.retrobox.controller.ControllerState;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the saved external controller mappings of the current console. A tap edits one, a long
 * tap deletes it and the button adds one; the edit screen hands the mapping back to be saved.
 */
public class ExtControllerSettingActivity extends Activity {

    private ControllerDatabase database;
    /**
     * Snapshot from the last refresh. List positions index into it, so it is reloaded together
     * with every new adapter.
     */
    private List<ControllerState> controllers;
    /**
     * The mapping handed to the edit screen. It is set before each launch and read back in
     * onActivityResult.
     */
    private ControllerState editing;
    private ListView controllerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new ControllerDatabase(this);

        Button addButton = new Button(this);
        addButton.setText(R.string.string_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh mapping with database id -1, enabled; the edit screen is told only "new"
                // and gets no device data.
                editing = new ControllerState();
                editing.setDatabaseId(-1);
                editing.setEnabled(true);
                startActivityForResult(new Intent(ExtControllerSettingActivity.this, ExtControllerSettingEditActivity.class)
                        .putExtra("OPERATION_TYPE", "new"), 0);
            }
        });
        controllerList = new ListView(this);
        controllerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editing = controllers.get(position);
                // Values are gathered in the order of the console's button map, one per code;
                // onActivityResult writes them back by the same index.
                ArrayList<Integer> buttons = new ArrayList<>();
                for (int code : new ConsoleSettings(ExtControllerSettingActivity.this).getButtonMap()) {
                    buttons.add(editing.getButtonValue(code));
                }
                startActivityForResult(new Intent(ExtControllerSettingActivity.this, ExtControllerSettingEditActivity.class)
                        .putExtra("OPERATION_TYPE", "update")
                        .putExtra("DEVICE_NAME", editing.getControllerName())
                        .putExtra("DEVICE_DESCRIPTOR", editing.getControllerId())
                        .putExtra("PLAYER", editing.getPlayer())
                        .putIntegerArrayListExtra("DEVICE_BUTTONS", buttons), 0);
            }
        });
        controllerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(ExtControllerSettingActivity.this)
                        .setTitle(R.string.string_delete)
                        .setMessage(R.string.action_delete_confirm)
                        .setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // position was captured at the long tap, so the delete uses
                                // controllers as it stood when the dialog opened.
                                database.deleteController(controllers.get(position));
                                refreshList();
                            }
                        })
                        .setNegativeButton(R.string.string_cancel, null)
                        .show();
                // Consumes the long tap so it does not also open the edit screen.
                return true;
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(addButton);
        layout.addView(controllerList);
        setContentView(layout);
        refreshList();
    }

    /**
     * Reloads all controllers from the database and rebuilds the adapter, so row positions stay
     * aligned with the controllers list.
     */
    private void refreshList() {
        controllers = database.getAllControllers();
        List<String> names = new ArrayList<>();
        for (ControllerState controller : controllers) {
            names.add(controller.getControllerName());
        }
        controllerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores a cancelled edit, a result without data, and a result arriving while no mapping
        // is in progress. editing is a plain field, so it is null again after the activity is
        // recreated.
        if (resultCode != RESULT_OK || data == null || editing == null) {
            return;
        }
        editing.setControllerName(data.getStringExtra("DEVICE_NAME"));
        editing.setControllerId(data.getStringExtra("DEVICE_DESCRIPTOR"));
        // Player falls back to 0 when the extra is absent.
        editing.setPlayer(data.getIntExtra("PLAYER", 0));
        List<Integer> buttons = data.getIntegerArrayListExtra("DEVICE_BUTTONS");
        int[] codes = new ConsoleSettings(this).getButtonMap();
        // Element i of the returned list goes to the button code at position i of the map, so the
        // list needs at least as many entries as the map.
        for (int i = 0; i < codes.length; i++) {
            editing.setButtonValue(codes[i], buttons.get(i));
        }
        // Saves the same object that was edited, with whatever database id it carries; the add
        // button gave it -1.
        database.saveController(editing);
        refreshList();
    }
}
