/*
 * Drives the tool screens reached from the settings, using PlayTest's helpers for files, taps,
 * waits and view lookup. Each test opens a settings fragment inside DisplayPreferenceActivity,
 * collects its items' intents with itemIntents, and starts a tool activity from one of them. It
 * then acts as a user would, through auto search, file browsing, drags, menu rows and dialogs.
 * Afterwards it reads back what the game side reads: BIOS and GBA-slot paths through AdState, the
 * save folder preference, layout positions, macros through ControllerProfileStore and mappings
 * through ControllerDatabase.
 */
package com.cyderel.retrobox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.console.LayoutPrefs;
import com.cyderel.retrobox.controller.ControllerDatabase;
import com.cyderel.retrobox.controller.ControllerState;
import com.cyderel.retrobox.controller2.ControllerProfileStore;
import com.cyderel.retrobox.emu.OnScreenInputLayout;
import com.cyderel.retrobox.layout.LayoutView;
import com.cyderel.retrobox.preference.GlobalPreferenceFragment;
import com.cyderel.retrobox.preference.LayoutPreferenceFragment;
import com.cyderel.retrobox.preference.ShortcutPreferenceFragment;
import com.cyderel.retrobox.preference.UnitPreferenceFragment;
import com.epsxe.ePSXe_mk3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.cyderel.retrobox.PlayTest.file;
import static com.cyderel.retrobox.PlayTest.find;
import static com.cyderel.retrobox.PlayTest.idle;
import static com.cyderel.retrobox.PlayTest.tap;
import static com.cyderel.retrobox.PlayTest.tapRow;
import static com.cyderel.retrobox.PlayTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tool screens that the settings open: BIOS and GBA-slot files, save folder, layout editor, macros, controllers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Root of the shadow external storage; the tests' files and folders are made under it.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    @Before
    public void mountStorage() {
        // Runs before each test, so pickers, searches and the folder chooser find storage
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start and resume; the idle after it lets work posted during
        // start-up finish before the caller looks at views.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Opens a settings screen the way its header does and returns the intents of its items, keyed by
     * the intent's data, or by the target's simple name when it has none.
     */
    private Map<String, Intent> itemIntents(Class<? extends PreferenceFragment> screen) {
        // The fragment is named through EXTRA_SHOW_FRAGMENT, as a header would name it, so the
        // items carry the same intents they have in the settings.
        Activity host = start(DisplayPreferenceActivity.class, new Intent(context, DisplayPreferenceActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, screen.getName()));
        Map<String, Intent> intents = new HashMap<>();
        // The first fragment is the one the extra asked for; its screen is walked recursively.
        collect(((PreferenceFragment) host.getFragmentManager().getFragments().get(0)).getPreferenceScreen(), intents);
        return intents;
    }

    private static void collect(PreferenceGroup group, Map<String, Intent> intents) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                collect((PreferenceGroup) preference, intents);
            } else if (preference.getIntent() != null) {
                Intent intent = preference.getIntent();
                String name = intent.getComponent().getClassName();
                // Keys are the data string when there is one, such as "portrait" or
                // "NDS_BIOS_ARM7". Otherwise the class name is cut after its last dot, so a target
                // ending in .MacroActivity gives "MacroActivity". A later item with the same key
                // replaces an earlier one.
                intents.put(intent.getData() != null ? intent.getDataString() : name.substring(name.lastIndexOf('.') + 1), intent);
            }
        }
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idles so the work that the button's handler posted has run before the caller checks its
        // effects.
        idle();
    }

    /** Waits for a background search to put up its result dialog. */
    private static MaterialDialog searchResult(Dialog before) {
        // Compared by identity with the storage-choice dialog, so the wait ends as soon as any
        // newer dialog is shown.
        waitFor(() -> latestDialog() != before);
        return (MaterialDialog) latestDialog();
    }

    @Test
    public void unitSettingsOpenTheBiosAndGbaSlotPickersThatStoreTheChosenFiles() throws Exception {
        new ConsoleSettings(context).setConsoleByCode("NDS");
        // Three .rom files of 16384, 4096 and 100 bytes: the search and the manual pick below must
        // tell them apart.
        File arm7 = file(storage, "bios/biosnds7.rom", new byte[16384]);
        file(storage, "bios/biosnds9.rom", new byte[4096]);
        file(storage, "bios/broken.rom", new byte[100]);
        File rom = file(storage, "games/Pocket.gba", new byte[1024]);
        File save = file(storage, "games/Pocket.sav", new byte[64]);
        Map<String, Intent> intents = itemIntents(UnitPreferenceFragment.class);
        AdState store = new AdState(context);

        // ARM7 slot: the search lists only the file that fits the slot, and the chosen one is stored for it
        Intent arm7Item = intents.get("NDS_BIOS_ARM7");
        assertEquals(PsxFileSelectActivity.class.getName(), arm7Item.getComponent().getClassName());
        PsxFileSelectActivity picker = start(PsxFileSelectActivity.class, arm7Item);
        picker.findViewById(R.id.button_auto_search).performClick();
        // Auto search first asks which storage to search; its positive button starts the search in
        // the background.
        Dialog storageChoice = latestDialog();
        press(storageChoice, DialogInterface.BUTTON_POSITIVE);
        MaterialDialog found = searchResult(storageChoice);
        ListView candidates = find(found.getWindow().getDecorView(), ListView.class);
        // One candidate out of the three .rom files, the 16384-byte one, since the assertion below
        // stores exactly that file.
        assertEquals(1, candidates.getCount());
        candidates.performItemClick(null, 0, 0);
        press(found, DialogInterface.BUTTON_POSITIVE);
        assertEquals(arm7.getAbsolutePath(), store.getBiosPath("NDS_BIOS_ARM7"));
        assertEquals(arm7.getAbsolutePath(), ((EditText) picker.findViewById(R.id.tv_bios_file)).getText().toString());
        // A slot never set reads back as "none", so the ARM7 choice did not spill into ARM9.
        assertEquals("none", store.getBiosPath("NDS_BIOS_ARM9"));

        // ARM9 slot: a file of the wrong size picked by hand is refused; clearing unsets the ARM7 file
        picker = start(PsxFileSelectActivity.class, intents.get("NDS_BIOS_ARM9"));
        picker.findViewById(R.id.button_user_select).performClick();
        // The manual browser's list: tapRow first enters the bios folder, then picks the 100-byte
        // file.
        ListView browser = find(latestDialog().getWindow().getDecorView(), ListView.class);
        tapRow(browser, "/bios");
        tapRow(browser, "broken.rom");
        assertEquals(context.getString(R.string.settings_core_bios_is_not_collect), ShadowToast.getTextOfLatestToast());
        assertEquals("none", store.getBiosPath("NDS_BIOS_ARM9"));
        // A new picker for the ARM7 slot is used for clearing, so the clear works from a fresh
        // screen and not from state kept in the earlier one.
        start(PsxFileSelectActivity.class, arm7Item).findViewById(R.id.button_user_clear).performClick();
        assertEquals("none", store.getBiosPath("NDS_BIOS_ARM7"));

        // GBA slot: the search finds the cartridge; its save beside it is taken along
        NdsGbaSlotFileSelectActivity slot = start(NdsGbaSlotFileSelectActivity.class, intents.get("NdsGbaSlotFileSelectActivity"));
        slot.findViewById(R.id.button_auto_search).performClick();
        storageChoice = latestDialog();
        press(storageChoice, DialogInterface.BUTTON_POSITIVE);
        found = searchResult(storageChoice);
        candidates = find(found.getWindow().getDecorView(), ListView.class);
        // Only the .gba cartridge is listed, not the .sav beside it or the .rom files.
        assertEquals(1, candidates.getCount());
        candidates.performItemClick(null, 0, 0);
        press(found, DialogInterface.BUTTON_POSITIVE);
        assertEquals(rom.getAbsolutePath(), store.getGbaSlotRomPath());
        // The save path comes from the file sharing the cartridge's base name, Pocket.
        assertEquals(save.getAbsolutePath(), store.getGbaSlotSavePath());
        slot.findViewById(R.id.button_user_clear).performClick();
        assertEquals("none", store.getGbaSlotRomPath());
        assertEquals("none", store.getGbaSlotSavePath());
    }

    @Test
    public void saveFolderIsBrowsedStoredCheckedAndReset() throws Exception {
        new ConsoleSettings(context).setConsoleByCode("SNES");
        // Gives storage a saves folder with a subfolder, so browsing into saves has something to
        // show.
        new File(storage, "saves/old").mkdirs();
        // A regular file: a path below it cannot be made a folder, which the write check must
        // catch.
        File plainFile = file(storage, "note.txt", new byte[1]);
        SaveFolderSelectActivity chooser = start(SaveFolderSelectActivity.class,
                itemIntents(GlobalPreferenceFragment.class).get("SaveFolderSelectActivity"));
        EditText path = chooser.findViewById(R.id.et_save_folder_path);
        ListView folders = chooser.findViewById(R.id.lv_list);
        // Before anything is chosen, the path field shows a fixed default folder under storage.
        assertEquals(storage.getPath() + "/MatsuPlayer", path.getText().toString());

        // Row 0 goes up a level, from the default folder to the storage root.
        folders.performItemClick(null, 0, 0);
        assertEquals(storage.getPath(), path.getText().toString());
        tapRow(folders, "saves");
        chooser.findViewById(R.id.button_user_select).performClick();
        String chosen = storage.getPath() + "/saves";
        assertEquals(chosen, prefs.getString("key_settings_save_data_path", null));
        // The per-console folder is the chosen path plus snes/ with a trailing slash, following
        // the SNES console set above.
        assertEquals(chosen + "/snes/", new ConsoleSettings(context).getSaveDataDirectory(false));
        // Selecting also creates the PSP save-data tree inside the chosen folder.
        assertTrue(new File(chosen, "psp/memstick/PSP/SAVEDATA").isDirectory());

        path.setText(plainFile.getPath() + "/sub");
        chooser.findViewById(R.id.button_user_select).performClick();
        // The refused path shows this toast and leaves the stored path at the earlier choice.
        assertEquals(context.getString(R.string.string_select_save_folder_no_writeable), ShadowToast.getTextOfLatestToast());
        assertEquals(chosen, prefs.getString("key_settings_save_data_path", null));

        chooser.findViewById(R.id.button_reset_default).performClick();
        // Reset stores an empty string, not a missing key, and the field goes back to the default
        // folder.
        assertEquals("", prefs.getString("key_settings_save_data_path", null));
        assertEquals(storage.getPath() + "/MatsuPlayer", path.getText().toString());
    }

    /** One finger stroke on the view, from (x, y) moved by (dx, dy) in small steps. */
    private static void drag(View view, int x, int y, int dx, int dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            // Integer steps at quarters of the move, so a dx of -20 gives -5, -10, -15, -20 and a
            // dy of 8 gives 2, 4, 6, 8. All events share one timestamp, and the up event lands
            // exactly on (x + dx, y + dy).
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private static Rect bounds(LayoutView view, String group, String key) throws Exception {
        // LayoutView keeps its items in private maps named buttons, screens and indicators, keyed
        // as the test passes them; reflection reads them by those names.
        Field field = LayoutView.class.getDeclaredField(group);
        field.setAccessible(true);
        Object item = ((Map<?, ?>) field.get(view)).get(key);
        // getBounds is called reflectively on the item, and its Rect is copied, so the returned
        // bounds stay as they were before later drags.
        return new Rect((Rect) item.getClass().getMethod("getBounds").invoke(item));
    }

    /** The editor's menu opens on Back; a tap on one of its rows. */
    private static void menu(LayoutAdjustActivity editor, int row) {
        // Back opens the editor's menu as a list dialog; the row tap and idle then run its choice.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        find(latestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, row, row);
        idle();
    }

    @Test
    public void layoutEditorMovesButtonsScreensAndLabelsForTheGameScreenAndResetsThem() throws Exception {
        new ConsoleSettings(context).setConsoleByCode("SNES");
        // Shows the battery label, so an SOC indicator is on the canvas to be dragged.
        prefs.edit().putBoolean("checkbox_show_screen_battery_soc", true).commit();
        Map<String, Intent> intents = itemIntents(LayoutPreferenceFragment.class);
        // The landscape item's intent must lock the editor to landscape.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                start(LayoutAdjustActivity.class, intents.get("landscape")).getRequestedOrientation());
        Intent portrait = intents.get("portrait");
        LayoutAdjustActivity editor = start(LayoutAdjustActivity.class, portrait);
        LayoutView canvas = editor.findViewById(R.id.layout_adjust_canvas);
        // The canvas is drawn once into a bitmap of its own size before any bounds are read.
        canvas.draw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));

        Rect a = bounds(canvas, "buttons", "0");
        Rect screen = bounds(canvas, "screens", "MAIN");
        Rect battery = bounds(canvas, "indicators", "SOC");
        // Grabs button 0 five pixels inside its top-right corner and moves it 20 left and 8 down.
        drag(canvas, a.right - 5, a.top + 5, -20, 8);
        // Grabs the main screen 100 pixels below its top edge, at its centre, and moves it 20
        // down.
        drag(canvas, screen.centerX(), screen.top + 100, 0, 20);
        drag(canvas, battery.left + 2, battery.centerY(), 12, -30);
        // Menu row 3 stores the moves and finishes the editor, as the assertions below check.
        menu(editor, 3);
        assertTrue(editor.isFinishing());

        // the game screen's pad reads the moved button; screen and label are stored for it too
        OnScreenInputLayout buttonA = new OnScreenInputLayout(context, 0, 1f);
        buttonA.setViewport(0, a.height(), canvas.getWidth(), canvas.getHeight());
        // The moved button's stored position is read back, as the game screen would read it: 20
        // left of and 8 below its old top-left corner.
        assertEquals(a.left - 20, buttonA.getMapping().x);
        assertEquals(a.top + 8, buttonA.getMapping().y);
        AdState store = new AdState(context);
        // The main screen's stored top is 20 below where it started, matching the drag.
        assertEquals(screen.top + 20, store.loadLayout(LayoutPrefs.ScreenType.MAIN_SCREEN, LayoutPrefs.Orientation.PORTRAIT).y);
        LayoutPrefs.PositionData label = store.loadLayout(LayoutPrefs.ScreenType.SOC, LayoutPrefs.Orientation.PORTRAIT);
        assertEquals(battery.left + 12, label.x);
        assertEquals(battery.top - 30, label.y);

        editor = start(LayoutAdjustActivity.class, portrait);
        // Menu row 1 resets the layout: positions read back with x at -1, and the editor restarts
        // itself with the same portrait data.
        menu(editor, 1);
        assertEquals(-1, store.loadLayout(LayoutPrefs.ScreenType.INPUT_A, LayoutPrefs.Orientation.PORTRAIT).x);
        assertEquals(-1, store.loadLayout(LayoutPrefs.ScreenType.SOC, LayoutPrefs.Orientation.PORTRAIT).x);
        assertTrue(editor.isFinishing());
        assertEquals("portrait", shadowOf(editor).getNextStartedActivity().getDataString());
    }

    /** Opens MacroEditActivity as the macro list asked, lets the edit run, and hands its result back. */
    private static void editMacro(MacroActivity macros, String name, String... operations) {
        ShadowActivity.IntentForResult request = shadowOf(macros).getNextStartedActivityForResult();
        // The controller is kept so the screen can later be recreated.
        ActivityController<MacroEditActivity> screen = Robolectric.buildActivity(MacroEditActivity.class, request.intent).setup();
        MacroEditActivity edit = screen.get();
        ListView rows = edit.findViewById(R.id.lv_macro_settings);
        // Row 0 opens a dialog with a text field for the macro's name.
        tap(rows, 0);
        find(latestDialog().getWindow().getDecorView(), EditText.class).setText(name);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < operations.length; i++) {
            // Operations start at row 2, one row each. Every row opens a list of button names, and
            // the name is picked by its text.
            tap(rows, i + 2);
            Dialog choice = latestDialog();
            tapRow(find(choice.getWindow().getDecorView(), ListView.class), operations[i]);
            press(choice, DialogInterface.BUTTON_POSITIVE);
        }
        // turning the device shows the edited rows again
        edit = screen.recreate().get();
        rows = edit.findViewById(R.id.lv_macro_settings);
        // Row 0's "sub" value shows the name after recreation.
        assertEquals(name, ((Map<?, ?>) rows.getAdapter().getItem(0)).get("sub"));
        // "Delete" on the blank row after the operations leaves them all in place
        tap(rows, rows.getAdapter().getCount() - 1);
        press(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        // Finishes the edit screen and hands its result to the macro list by hand, with the intent
        // that started it.
        edit.finish();
        shadowOf(macros).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    /** Checks a row of the macro list and runs an item of the action bar this opens. */
    private static void macroAction(MacroActivity macros, int row, int action) throws Exception {
        // Tapping a row checks it and starts the list's action mode; its menu is then read from
        // the private actionMode field through frameworkMode.
        tap((ListView) macros.findViewById(R.id.lv_macro), row);
        Field field = MacroActivity.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        Menu menu = ((android.support.v7.view.ActionMode) field.get(macros)).frameworkMode.getMenu();
        // Runs the menu item with this id as if it were chosen, and idles so its effect is stored.
        menu.performIdentifierAction(action, 0);
        idle();
    }

    /** The macros as the game screen reads them. */
    private ControllerProfileStore storedMacros() {
        ControllerProfileStore store = new ControllerProfileStore(context);
        // A fresh store loaded on each call, so the checks see what was saved and not state held
        // by a screen.
        store.load();
        return store;
    }

    @Test
    public void macrosAreAddedEditedActivatedAndDeletedForTheGameScreensMacroButton() throws Exception {
        new ConsoleSettings(context).setConsoleByCode("SNES");
        MacroActivity macros = start(MacroActivity.class, itemIntents(LayoutPreferenceFragment.class).get("MacroActivity"));
        shadowOf(macros).clickMenuItem(R.id.action_add);
        editMacro(macros, "Dash", "A", "B");
        ListView list = macros.findViewById(R.id.lv_macro);
        assertEquals(1, list.getCount());

        ControllerProfileStore played = storedMacros();
        assertEquals("Dash", played.names.get(0));
        // A new macro is stored but not active, so the game screen's macro button has no buttons
        // yet.
        assertEquals(0, played.getButtonCount());

        macroAction(macros, 0, R.id.action_select);
        played = storedMacros();
        // Selecting the row activates the macro, so its two operations become the two buttons.
        assertEquals(2, played.getButtonCount());
        String[] names = new ConsoleSettings(context).getButtonNames();
        int b = java.util.Arrays.asList(names).indexOf("B");
        // The second button's key code is the console's mask for B, looked up by B's position in
        // the button names.
        assertEquals(new ConsoleSettings(context).getButtonMasks()[b], played.getKeyCode(1));

        macroAction(macros, 0, R.id.action_edit);
        editMacro(macros, "Dash", "Y");
        played = storedMacros();
        // The edit set only the first operation, to Y, so B stays second and the stored list reads
        // Y,B.
        assertEquals("Y,B", played.buttons.get(0));
        assertEquals(2, played.getButtonCount());

        macroAction(macros, 0, R.id.action_select);
        played = storedMacros();
        // A second select turns the macro off again, leaving no buttons.
        assertEquals(0, played.getButtonCount());

        macroAction(macros, 0, R.id.action_delete);
        // Deletion is confirmed in a dialog before the row and the stored macro go away.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getCount());
        played = storedMacros();
        assertEquals(0, played.names.size());
    }

    /** Finishes the edit screen the list started and hands its result back, as Up does. */
    private static void mapController(ExtControllerSettingActivity controllers, String name, int keyCode) {
        ShadowActivity.IntentForResult request = shadowOf(controllers).getNextStartedActivityForResult();
        ActivityController<ExtControllerSettingEditActivity> screen =
                Robolectric.buildActivity(ExtControllerSettingEditActivity.class, request.intent).setup();
        ExtControllerSettingEditActivity edit = screen.get();
        ListView rows = edit.findViewById(R.id.lv_ext_controller_add_setting);
        if (keyCode != 0) {
            // Row 3 opens the mapping dialog fragment. A key press inside it binds that key, and
            // the 500 ms idle lets the dialog close itself, which the assertion checks.
            tap(rows, 3);
            DialogFragment mapping = (DialogFragment) edit.getFragmentManager().findFragmentByTag("GamePadMappingDialog");
            mapping.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertFalse(mapping.isAdded());
        }
        // Row 1 opens the name dialog; the 100 ms idle lets the row show the new name in its
        // second text line.
        tap(rows, 1);
        find(latestDialog().getWindow().getDecorView(), EditText.class).setText(name);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(name, ((TextView) rows.getChildAt(1).findViewById(android.R.id.text2)).getText().toString());
        // turning the device shows the name and the binding again
        edit = screen.recreate().get();
        rows = edit.findViewById(R.id.lv_ext_controller_add_setting);
        assertEquals(name, ((Map<?, ?>) rows.getAdapter().getItem(1)).get("sub"));
        if (keyCode != 0) {
            // After recreation, row 3's "sub" shows the bound key in KeyEvent's own form, such as
            // KEYCODE_BUTTON_A.
            assertEquals(KeyEvent.keyCodeToString(keyCode), ((Map<?, ?>) rows.getAdapter().getItem(3)).get("sub"));
        }
        edit.finish();
        shadowOf(controllers).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    @Test
    public void controllerMappingsAreAddedEditedAndDeletedForTheGameScreen() {
        new ConsoleSettings(context).setConsoleByCode("SNES");
        ExtControllerSettingActivity controllers = start(ExtControllerSettingActivity.class,
                itemIntents(ShortcutPreferenceFragment.class).get("ExtControllerSettingActivity"));
        // The add button and the list are found by type in the window.
        Button add = find(controllers.getWindow().getDecorView(), Button.class);
        ListView list = find(controllers.getWindow().getDecorView(), ListView.class);

        add.performClick();
        mapController(controllers, "Pad", KeyEvent.KEYCODE_BUTTON_A);
        List<ControllerState> saved = new ControllerDatabase(context).getAllControllers();
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).getEnabled());
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, saved.get(0).getButtonValue(0));
        // Only the first button is bound; the next one stays -1, unbound.
        assertEquals(-1, saved.get(0).getButtonValue(1));

        list.performItemClick(null, 0, 0);
        // A key code of 0 skips the mapping dialog, so only the name changes and the A binding
        // stays.
        mapController(controllers, "Pad renamed", 0);
        saved = new ControllerDatabase(context).getAllControllers();
        assertEquals(1, saved.size());
        assertEquals("Pad renamed", saved.get(0).getControllerName());
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, saved.get(0).getButtonValue(0));

        // a mapping added after a delete keeps the others
        add.performClick();
        mapController(controllers, "Second", KeyEvent.KEYCODE_BUTTON_B);
        // A long press on row 0, the renamed Pad, asks to delete it; the positive button confirms.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        add.performClick();
        mapController(controllers, "Third", KeyEvent.KEYCODE_BUTTON_X);
        saved = new ControllerDatabase(context).getAllControllers();
        assertEquals(2, saved.size());
        // The two remaining mappings keep their order, with Second ahead of the later Third.
        assertEquals("Second", saved.get(0).getControllerName());
        assertEquals("Third", saved.get(1).getControllerName());
        assertEquals(2, list.getCount());
    }
}
