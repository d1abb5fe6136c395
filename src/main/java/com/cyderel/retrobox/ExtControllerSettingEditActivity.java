/*
 * Edits one external controller's profile: a display name, a device descriptor, an optional player
 * slot and a key or axis binding per emulated button, all shown as a two-line list. onCreate seeds
 * a ControllerState from the launching intent, or from defaults for a new entry. refreshList turns
 * that state into rows, and tapping a row opens a name dialog, a player picker or a
 * GamepadMapDialog. The mapping dialog calls back into onKey, onMotion or onReset, which write the
 * binding and rebuild the list. finish packs the state back into an intent with the same extra
 * keys onCreate reads, so the caller receives it as the activity result.
 */
package com.cyderel.retrobox;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.controller.ControllerState;
import com.cyderel.retrobox.controller.GamepadMapDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.drakeet.support.toast.ToastCompat;

/**
 * Implements MappingListener so the mapping dialog it shows can report the captured key, motion or
 * reset back to this activity; selectedButton tells those callbacks which row they apply to.
 */
public class ExtControllerSettingEditActivity extends AppCompatActivity implements
        GamepadMapDialog.MappingListener {
    private AlertDialog alertDialog;
    private ConsoleSettings keyMapper;
    /**
     * Row data for the adapter, one map per label with the keys main and sub; refreshList rebuilds
     * it, and the name and player dialogs patch it in place.
     */
    private List<Map<String, String>> listItems;
    private ListView listView;
    private ControllerState settings;
    private Handler handler;
    private GamepadMapDialog mappingDialog;
    /**
     * First visible row when a row was last tapped. It is reapplied with setSelection after each
     * rebuild and saved in the instance state, so the scroll position survives recreation.
     */
    private int listPosition;
    private String[] buttonLabels;
    /**
     * Second-line text for each row, parallel to buttonLabels: row 0 is the descriptor, row 1 the
     * name, row 2 the player when player select is on, then one binding label per button.
     */
    private String[] valueLabels;
    /**
     * Internal button ids from getButtonMap; their order fixes the order of the DEVICE_BUTTONS
     * list, both when onCreate reads it and when finish writes it.
     */
    private int[] buttonCodes;
    /**
     * Screen row of the item being edited, not an internal id; the callbacks convert it with
     * mapButtonIndex.
     */
    private int selectedButton;
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
     */
    private final String operationBtnKey = "OPERATION_BTN";
    private final String itemNumKey = "ITEM_NUM";
    private final String userSettingsDataKey = "USER_SETTINGS_DATA";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_ext_controller_edit);
        setupToolbar();

        keyMapper = new ConsoleSettings(this);
        handler = new Handler();
        buttonCodes = keyMapper.getButtonMap();
        settings = new ControllerState();

        // An update carries an existing profile. Any other type starts a blank profile named with
        // the new-item string, which bindInputDevice later replaces with the real device name.
        if (getIntent().getStringExtra("OPERATION_TYPE").equals("update")) {
            settings.setControllerName(getIntent().getStringExtra("DEVICE_NAME"));
            settings.setControllerId(getIntent().getStringExtra("DEVICE_DESCRIPTOR"));
            settings.setPlayer(getIntent().getIntExtra("PLAYER", 0));

            // The list is read by position against buttonCodes, so it needs at least as many
            // entries as buttonCodes, in the order finish writes them.
            List<Integer> listValue =
                    getIntent().getIntegerArrayListExtra("DEVICE_BUTTONS");
            for(int i = 0; i < buttonCodes.length; i++) {
                settings.setButtonValue(buttonCodes[i], listValue.get(i));
            }
        } else {
            settings.setControllerName(getString(R.string.settings_ext_controller_new_item));
            settings.setControllerId("");
            settings.setPlayer(0);
            for(int i = 0; i < buttonCodes.length; i++) {
                // -1 marks a button with no binding; refreshList shows it with the no-bind string,
                // and onReset writes the same value.
                settings.setButtonValue(buttonCodes[i], -1);
            }
        }

        buttonLabels = keyMapper.getControllerFields();
        valueLabels = new String[buttonLabels.length];

        // refreshList overwrites rows 0 and 1 from settings. The no-bind default fills rows it
        // leaves alone, such as the player row when the player is neither 0 nor 1.
        valueLabels[0] = "";
        valueLabels[1] = settings.getControllerName();
        for (int i = 2; i < valueLabels.length; i++) {
            valueLabels[i] = getString(R.string.settings_ext_controller_no_bind);
        }
        // Start at the top with no row chosen; row 0 can never be chosen by a tap.
        selectedButton = 0;
        listPosition = 0;

        refreshList();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }
        // Saving the settings Parcelable keeps unsaved edits when the activity is recreated, since
        // onCreate would otherwise reload the profile from the intent.
        savedInstanceState.putInt(operationBtnKey, selectedButton);
        savedInstanceState.putInt(itemNumKey, listPosition);
        savedInstanceState.putParcelable(userSettingsDataKey, settings);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }

        // Each key is checked, so a bundle without it keeps the value onCreate set.
        if (savedInstanceState.containsKey(operationBtnKey)) {
            selectedButton = savedInstanceState.getInt(operationBtnKey);
        }
        if (savedInstanceState.containsKey(itemNumKey)) {
            listPosition = savedInstanceState.getInt(itemNumKey);
        }
        if (savedInstanceState.containsKey(userSettingsDataKey)) {
            // onCreate has already built a list from fresh state, so it is rebuilt from the
            // restored settings.
            settings = savedInstanceState.getParcelable(userSettingsDataKey);
            refreshList();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow goes through the overridden finish, so it also returns the edited
        // profile.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onReset() {
        // Clears the binding for the row being edited. When mapButtonIndex returns -1, nothing is
        // cleared.
        int button = mapButtonIndex(selectedButton);
        if (button == -1) {
            return;
        }

        settings.setButtonValue(button, -1);
        refreshList();
    }

    @Override
    public boolean onKey(int keyCode, KeyEvent event, boolean mogaEvent) {
        // MOGA events carry no InputDevice, so bindInputDevice falls back to a fixed name and
        // descriptor for them.
        InputDevice device = null;
        if (!mogaEvent) {
            device = event.getDevice();
        }
        boolean result = bindInputDevice(keyCode, device, mogaEvent);

        // bindInputDevice returns true on every path, so this depends only on whether the dialog
        // is still showing.
        if (result && mappingDialog.getShowsDialog()) {
            // Automatically dismiss the dialog after a slight delay to show the key
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mappingDialog.onDismiss(mappingDialog.getDialog());
                }
            }, 500);
        }
        return result;
    }

    @Override
    public boolean onMotion(GamepadMapDialog.MotionState mstate) {
        // Unlike onKey, this dismisses at once, with no delay.
        boolean result = false;
        // Only the first axis past its threshold is bound, in the order tested. For example, with
        // axisX 0.7 and axisY 0.8, the X direction is bound. Sticks need more than half
        // deflection, while the triggers, brake and gas bind on any nonzero value.
        int keyCode = 0;
        // Axis bindings are stored as bit flags with the sign bit set
        if (mstate.axisX > 0.5) {
            // Each direction has its own bit under the sign bit: -2147483647 is the sign bit plus
            // 1, -2147483646 plus 2, and so on up to plus 2048 for gas.
            keyCode = -2147483647;
        } else if (mstate.axisX < -0.5) {
            keyCode = -2147483646;
        } else if (mstate.axisY > 0.5) {
            keyCode = -2147483644;
        } else if (mstate.axisY < -0.5) {
            keyCode = -2147483640;
        } else if (mstate.axisZ > 0.5) {
            keyCode = -2147483632;
        } else if (mstate.axisZ < -0.5) {
            keyCode = -2147483616;
        } else if (mstate.axisRz > 0.5) {
            keyCode = -2147483584;
        } else if (mstate.axisRz < -0.5) {
            keyCode = -2147483520;
        } else if (mstate.leftTrigger != 0.0f) {
            keyCode = -2147483392;
        } else if (mstate.rightTrigger != 0.0f) {
            keyCode = -2147483136;
        } else if (mstate.brake != 0.0f) {
            keyCode = -2147482624;
        } else if (mstate.gas != 0.0f) {
            keyCode = -2147481600;
        }
        // When nothing passes its threshold, keyCode stays 0, nothing is bound, the dialog stays
        // open and false is returned.
        if (keyCode != 0) {
            result = bindInputDevice(keyCode, mstate.device, mstate.fromController);
            if (mappingDialog.getShowsDialog()) {
                mappingDialog.onDismiss(mappingDialog.getDialog());
            }
        }
        return result;
    }

    @Override
    public void onDestroy() {
        // Open dialogs are dismissed before the activity goes away so their windows do not outlive
        // it.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (mappingDialog != null && mappingDialog.getShowsDialog()) {
            mappingDialog.onDismiss(mappingDialog.getDialog());
        }

        super.onDestroy();
    }

    @Override
    public void finish() {
        // Every call to finish returns RESULT_OK with the current profile, whichever way the user
        // leaves the screen.
        Intent intent = new Intent(getApplicationContext(), ExtControllerSettingActivity.class);
        intent.putExtra("DEVICE_NAME", settings.getControllerName());
        intent.putExtra("DEVICE_DESCRIPTOR", settings.getControllerId());
        intent.putExtra("PLAYER", settings.getPlayer());

        // Values are listed in buttonCodes order, which matches how onCreate reads DEVICE_BUTTONS.
        List<Integer> buttons = new ArrayList<Integer>(buttonCodes.length);
        for(int i = 0; i < buttonCodes.length; i++) {
            buttons.add(i, settings.getButtonValue(buttonCodes[i]));
        }
        intent.putIntegerArrayListExtra("DEVICE_BUTTONS", (ArrayList) buttons);

        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.action_ext_controller_key);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Map The screen button index (selectedButton) to the internal indices
     */
    private int mapButtonIndex(int control) {
        // refreshList, onReset and bindInputDevice all convert screen rows through this; onReset
        // treats a -1 result as nothing to clear.
        return keyMapper.getMappedKey(control);
    }

    /**
     * Refresh the displayed key mapping list
     */
    private void refreshList() {
        // With player select on, row 2 is the player, so the button rows begin at 3 instead of 2.
        int offset = 0;

        if (keyMapper.hasPlayerSelect()) {
            offset = 1;
        }

        // Add in the info we need to display
        valueLabels[0] = settings.getControllerId();
        valueLabels[1] = settings.getControllerName();

        if (keyMapper.hasPlayerSelect()) {
            switch (settings.getPlayer()) {
                case 0:
                    valueLabels[2] = getString(R.string.settings_ext_controller_player1);
                    break;
                case 1:
                    valueLabels[2] = getString(R.string.settings_ext_controller_player2);
                    break;
                default:
                    break;
            }
        }
        // Generate the labels under each button to show the key or state mapped to it
        for (int i = offset + 2; i < buttonLabels.length; i++) {
            // Rows are mapped to internal ids through keyMapper, so row i need not match
            // buttonCodes[i].
            int button = mapButtonIndex(i);
            int buttonValue = settings.getButtonValue(button);
            if (buttonValue != -1) {
                if (settings.isAxisMapped(button)) {
                    // Axis bindings are named from the same bit masks written in onMotion and
                    // bindInputDevice, including the combined whole-stick masks. Any other
                    // negative value that isAxisMapped accepts is shown as "Unknown".
                    switch (buttonValue) {
                        case -2147483392:
                            valueLabels[i] = "AXIS LTRIGGER";
                            break;
                        case -2147483136:
                            valueLabels[i] = "AXIS RTRIGGER";
                            break;
                        case -2147481600:
                            valueLabels[i] = "AXIS GAS";
                            break;
                        case -2147482624:
                            valueLabels[i] = "AXIS BRAKE";
                            break;
                        // -2147483408 is the sign bit plus 240, which is the four right-stick bits
                        // 16, 32, 64 and 128 set together, as written by bindInputDevice.
                        case -2147483408:
                            valueLabels[i] = "AXIS R-STICK";
                            break;
                        case -2147483520:
                            valueLabels[i] = "AXIS R-STICK UP";
                            break;
                        case -2147483584:
                            valueLabels[i] = "AXIS R-STICK DOWN";
                            break;
                        case -2147483616:
                            valueLabels[i] = "AXIS R-STICK LEFT";
                            break;
                        case -2147483632:
                            valueLabels[i] = "AXIS R-STICK RIGHT";
                            break;
                        // -2147483633 is the sign bit plus 15, which is the four left-stick bits
                        // 1, 2, 4 and 8 set together.
                        case -2147483633:
                            valueLabels[i] = "AXIS L-STICK";
                            break;
                        case -2147483640:
                            valueLabels[i] = "AXIS L-STICK UP";
                            break;
                        case -2147483644:
                            valueLabels[i] = "AXIS L-STICK DOWN";
                            break;
                        case -2147483646:
                            valueLabels[i] = "AXIS L-STICK LEFT";
                            break;
                        case -2147483647:
                            valueLabels[i] = "AXIS L-STICK RIGHT";
                            break;
                        default:
                            valueLabels[i] = "Unknown";
                            break;
                    }
                } else {
                    // Plain key bindings use the platform's key name, for example
                    // KEYCODE_BUTTON_A.
                    valueLabels[i] = KeyEvent.keyCodeToString(buttonValue);
                }
            } else {
                valueLabels[i] = getString(R.string.settings_ext_controller_no_bind);
            }
        }

        // The rows and adapter are rebuilt from scratch on every call, which is how any binding
        // change reaches the screen.
        listItems = new ArrayList<Map<String, String>>();

        for (int i = 0; i < buttonLabels.length; i++) {
            Map<String, String> listItemData = new HashMap<String, String>();

            listItemData.put("main", buttonLabels[i]);
            listItemData.put("sub", valueLabels[i]);

            listItems.add(listItemData);
        }

        SimpleAdapter listAdapter =
                new SimpleAdapter(this, listItems, android.R.layout.simple_list_item_2,
                new String[]{"main", "sub"},
                new int[]{android.R.id.text1, android.R.id.text2});


        listView = (ListView) findViewById(R.id.lv_ext_controller_add_setting);
        // If the view lookup returns null, the rows are built but not shown.
        if (listView == null) {
            return;
        }

        listView.setAdapter(listAdapter);
        listView.setSelection(listPosition);
        // The click listener is set again on every rebuild. It ignores row 0, the read-only
        // descriptor, and records the scroll position and row before opening an editor.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (position < 1) {
                    return;
                }
                listPosition = parent.getFirstVisiblePosition();

                selectedButton = position;

                // Start the dialog
                showEditDialog(position);
            }
        });
    }

    private void showEditDialog(final int index) {
        // Row 1 edits the name as free text, and row 2 picks the player only when player select is
        // on. Every other row, including row 2 without player select, opens the button mapping
        // dialog.
        if (index == 1) {
            final EditText input = new EditText(this);
            input.setText(listItems.get(index).get("sub"));
            input.setInputType(InputType.TYPE_CLASS_TEXT);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.settings_ext_controller_name);
            builder.setView(input);

            builder.setPositiveButton(R.string.dialog_decision, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The name is written to settings and to the row map directly, so the new name
                    // shows without a full refreshList rebuild.
                    String value = input.getText().toString();
                    settings.setControllerName(value);
                    Map<String, String> item = listItems.get(index);
                    item.put("sub", value);
                    listItems.set(index, item);
                    // The adapter shows the backing map, so redrawing the rows shows the new name.
                    listView.invalidateViews();
                }
            });
            builder.setNegativeButton(R.string.string_cancel, null);

            alertDialog = builder.create();
            alertDialog.show();

        } else if (index == 2 && keyMapper.hasPlayerSelect()) {
            final String[] select = new String[]{getString(R.string.settings_ext_controller_player1),
                    getString(R.string.settings_ext_controller_player2)};

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.settings_ext_controller_player));
            builder.setItems(select, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int position) {
                    // The chosen index, 0 or 1, is stored as the player; these are the same values
                    // refreshList maps back to the two player strings.
                    settings.setPlayer(position);
                    Map<String, String> item = listItems.get(index);
                    item.put("sub", select[position]);
                    listItems.set(index, item);
                    listView.invalidateViews();
                }
            });
            alertDialog = builder.create();
            alertDialog.show();
        } else {
            // The dialog title is the row label plus the button suffix, and its subtitle shows the
            // current binding text.
            String title = listItems.get(index).get("main") +
                    getString(R.string.action_ext_controller_button);
            String subTitle = listItems.get(index).get("sub");

            if (mappingDialog != null) {
                mappingDialog = null;
            }

            // A fresh dialog is made for each edit, and this activity becomes its listener, so
            // onKey, onMotion and onReset receive its results.
            mappingDialog = GamepadMapDialog.newInstance(title, subTitle);

            mappingDialog.setListener(this);
            mappingDialog.show(getFragmentManager(), "GamePadMappingDialog");
        }
    }

    /**
     * Stores keyCode for the row in selectedButton and fills in the device identity on first use.
     * It returns true on every path.
     */
    private boolean bindInputDevice(int keyCode, InputDevice device, boolean isMoga) {
        String name = null;
        String descriptor = null;

        if (isMoga) {
            name = descriptor = "MOGA Controller";
        } else {
            if (device != null) {
                name = device.getName();
            }
            if (name == null) {
                name = getString(R.string.settings_ext_controller_new_item);
            }
            // getDescriptor exists only from API 16, so on older systems, or with no device, the
            // descriptor stays empty.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && device != null) {
                descriptor = device.getDescriptor();
            }
            if (descriptor == null) {
                descriptor = "";
            }
        }
        // The first binding adopts the source device's descriptor as the profile's id; later
        // bindings leave it unchanged.
        if (settings.getControllerId().isEmpty()) {
            settings.setControllerId(descriptor);
        }

        int button = mapButtonIndex(selectedButton);
        // For buttons 32 and 33, any direction of a stick binds the whole stick
        if (button == 32 || button == 33) {
            switch (keyCode) {
                case -2147483647:
                case -2147483646:
                case -2147483644:
                case -2147483640:
                    keyCode = -2147483633;
                    break;

                case -2147483632:
                case -2147483616:
                case -2147483584:
                case -2147483520:
                    keyCode = -2147483408;
                    break;

                default:
                    break;
            }
        }

        settings.setButtonValue(button, keyCode);

        // The name is replaced only while it is still the new-item default, so a name the user
        // typed is kept.
        if (settings.getControllerName()
                .equals(getString(R.string.settings_ext_controller_new_item))) {
            settings.setControllerName(name);
        }

        refreshList();
        // This check runs after the id may have been set above, so the first binding never shows
        // the toast. Later input from a different device is still bound, but it shows a warning.
        // The duration 1 is Toast.LENGTH_LONG.
        if (!settings.getControllerId().equals(descriptor)) {
            ToastCompat.makeText(this,
                    R.string.action_ext_controller_search_error_message, 1).show();
        }
        return true;
    }
}
