/*
 * Walks from the game list's menu into the settings headers, then through each of the seven
 * screens in header order. On each screen it changes one stored value, runs the screen's reset,
 * and checks that the value returns and the screen restarts itself. Finally it changes display
 * settings and hands the header activity's result back to the game list. The game list must then
 * hide the last-play button and switch its list to a grid. Helpers open a screen, tap a
 * preference's row and pick a list-dialog entry, as a user would.
 */
package com.cyderel.retrobox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyderel.retrobox.console.ConsoleSettings;
import com.cyderel.retrobox.main.MainRecyclerView;
import com.epsxe.ePSXe_mk3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens, reached from the game list's menu as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * The activity that open last started, kept so a reset can be checked to finish it and start
     * it again.
     */
    private Activity screen;

    /** Starts the settings activity with a header's intent and returns the fragment it shows. */
    private PreferenceFragment open(Intent intent) {
        // The intent's target class is not used: every header intent is hosted in
        // DisplayPreferenceActivity, and the fragment shown comes from what the intent carries.
        screen = Robolectric.buildActivity(DisplayPreferenceActivity.class, intent).setup().get();
        // Lets the fragment transaction commit so the fragment manager lists the new fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) screen.getFragmentManager().getFragments().get(0);
    }

    /** Taps the row of the preference with this key, as a finger would. */
    private static void click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Category rows sit between items, so a preference's index in the screen differs from its
        // row position. The row is therefore found by identity with the adapter's item.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Reached when the key names no preference, or names one that has no row in the list.
        throw new AssertionError("no row for " + key);
    }

    /** Picks an entry of the list dialog that a list preference opened (it closes itself in a later frame). */
    private static void choose(int index) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, index, index);
        // Closed by hand so the next getLatestAlertDialog call cannot return this dialog again;
        // the idle then runs posted main-thread work before values are read.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachSettingsScreenStoresItsValuesForTheReadersAndResetsThem() {
        new ConsoleSettings(context).setConsoleByCode("PSX");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_preference);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // 789 is the request code the menu item uses to start the settings for a result, which is
        // handed back at the end.
        assertEquals(789, started.requestCode);
        PreferenceActivity headers = Robolectric.buildActivity(DisplayPreferenceActivity.class, started.intent)
                .setup().get();
        ListView headerList = headers.getListView();
        // Seven header rows, one for each row of screens below and in the same order.
        assertEquals(7, headerList.getCount());

        // header order, a value the game list or the game screen reads, and the screen's reset item
        String[][] screens = {
                {"DisplayPreferenceFragment", "key_settings_display_floating_button", "key_settings_display_reset"},
                {"GlobalPreferenceFragment", "checkbox_other_debug_show_fps", "key_global_settings_all_reset"},
                {"GlobalLayoutPreferenceFragment", "checkbox_show_game_menu", "key_global_layout_settings_all_reset"},
                {"ShortcutPreferenceFragment", "key_list_shortcut_volume_up_button", "key_shortcut_settings_all_reset"},
                {"VrPreferenceFragment", "key_cb_vr_enable", "key_vr_settings_all_reset"},
                {"UnitPreferenceFragment", "key_checkbox_core_gpu_upscaling_psx", "key_unit_settings_all_reset"},
                {"LayoutPreferenceFragment", "key_checkbox_input_enable_macro_psx", "key_layout_settings_all_reset"}};
        for (int i = 0; i < screens.length; i++) {
            headerList.performItemClick(null, i, i);
            Intent intent = shadowOf(headers).getNextStartedActivity();
            PreferenceFragment fragment = open(intent);
            assertEquals(screens[i][0], fragment.getClass().getSimpleName());

            // Read through getAll, so a key never stored gives null rather than a default. A
            // String marks a list preference whose click opens a dialog; any other value, null
            // included, is changed by the click alone.
            Object before = prefs.getAll().get(screens[i][1]);
            click(fragment, screens[i][1]);
            if (before instanceof String) {
                // Index 6 is the seventh entry. Each list preference tested here therefore needs
                // at least seven entries, and a current value other than that entry, for the next
                // assertion to pass.
                choose(6);
            }
            assertNotEquals(screens[i][1], before, prefs.getAll().get(screens[i][1]));

            click(fragment, screens[i][2]);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The reset must bring the key back to exactly what was read before, so a key absent
            // before must be absent again.
            assertEquals(screens[i][2], before, prefs.getAll().get(screens[i][1]));
            assertTrue(screen.isFinishing());
            Intent restart = shadowOf(screen).getNextStartedActivity();
            // The finishing screen starts a new activity that shows the same fragment again.
            assertEquals(screens[i][0], open(restart).getClass().getSimpleName());
        }
        // After all the resets, the save-data path is stored as an empty string rather than
        // missing, because getString with a null default returns "".
        assertEquals("", prefs.getString("key_settings_save_data_path", null));

        // the game list takes up the display settings when the settings list is left
        View lastPlay = main.findViewById(R.id.fab_last_play);
        // Visible at first, so the later GONE can only come from the toggled setting.
        assertEquals(View.VISIBLE, lastPlay.getVisibility());
        headerList.performItemClick(null, 0, 0);
        PreferenceFragment display = open(shadowOf(headers).getNextStartedActivity());
        // Turned off from its reset state, which must hide the last-play button.
        click(display, "key_settings_display_floating_button");
        click(display, "settings_display_show_box_art");
        assertTrue(prefs.getBoolean("settings_display_show_box_art", false));
        click(display, "key_settings_display_view_type");
        // Entry 1 of the view type list is the one that must give a grid layout.
        choose(1);
        headers.finish();
        // The header activity's result, with the intent it was started with, is passed to the game
        // list through receiveResult, the way a finished child hands back its result.
        shadowOf(main).receiveResult(started.intent, shadowOf(headers).getResultCode(), shadowOf(headers).getResultIntent());
        assertEquals(View.GONE, lastPlay.getVisibility());
        assertTrue(((MainRecyclerView) main.findViewById(R.id.recycler_view)).getLayoutManager() instanceof GridLayoutManager);
    }
}
