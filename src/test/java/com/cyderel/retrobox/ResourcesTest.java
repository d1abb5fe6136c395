/*
 * Inflates every layout and every preference XML resource, found by reflection on the generated R
 * classes, inside a bare Robolectric activity. The layout test checks that any view carrying a
 * CASTS id is an instance of the paired class, and that each CASTS id turns up in at least one
 * layout. The preference test walks each inflated screen recursively. There, a reset item chosen
 * by resetKey must exist, list preferences need matching entries and values plus a valid current
 * value, and items with an intent must resolve to an activity.
 */
package com.cyderel.retrobox;

import android.app.Activity;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyderel.retrobox.layout.LayoutView;
import com.cyderel.retrobox.main.MainRecyclerView;
import com.epsxe.ePSXe_mk3.R;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Every layout and preference screen inflates, with the types and items that the code expects of it. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Created, started and resumed by setup(); its context inflates every layout and preference
     * screen. JUnit builds a new test instance for each test method, so each test gets its own
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** The view type the code casts each id to when it looks it up (View: only used as a View). */
    private static final Object[][] CASTS = {
            {"toolbar", Toolbar.class}, {"progress_bar", fr.castorflex.android.smoothprogressbar.SmoothProgressBar.class},
            {"et_src_file_path", EditText.class}, {"et_dst_file_path", EditText.class}, {"et_folder_path", EditText.class},
            {"et_save_folder_path", EditText.class}, {"tv_bios_file", EditText.class},
            {"tv_nds_gba_slot_filename", EditText.class}, {"tv_nds_gba_slot_save_filename", EditText.class},
            {"tv_title", TextView.class}, {"tv_memory_usage", TextView.class}, {"tv_battery", TextView.class},
            {"tv_time", TextView.class}, {"tv_information_board", TextView.class}, {"tv_fps", TextView.class},
            {"cardArticleTitle", TextView.class}, {"tv_rewind_time", TextView.class}, {"ib_speedy_play_text", TextView.class},
            {"tv_ext_controller_current_setting", TextView.class}, {"tv_macro_name", TextView.class},
            {"tv_macro_code", TextView.class}, {"button_user_select", Button.class}, {"button_user_readme", Button.class},
            {"button_auto_search", Button.class}, {"button_user_clear", Button.class}, {"button_user_save_select", Button.class},
            {"button_reset_default", Button.class}, {"footer_menu_rom_search", Button.class},
            {"footer_menu_rom_directory", Button.class}, {"footer_menu_help", Button.class}, {"select_cores", Button.class},
            {"ib_choose_dst_file_path", ImageButton.class}, {"button_folder_to_parent", ImageButton.class},
            {"button_folder_reset_default", ImageButton.class}, {"linearLayout_ads_area", LinearLayout.class},
            {"linear_layout_for_folder_path", LinearLayout.class}, {"linear_layout_main", LinearLayout.class},
            {"linearLayout_main", LinearLayout.class}, {"frame_layout_top", FrameLayout.class}, {"lv_list", ListView.class},
            {"lv_macro", ListView.class}, {"lv_macro_settings", ListView.class}, {"lv_ext_controller_add_setting", ListView.class},
            {"layout_adjust_canvas", LayoutView.class}, {"cardView", CardView.class}, {"cardArticleImage", ImageView.class},
            {"iv_macro_active", ImageView.class}, {"sb_rewind_seek_bar", SeekBar.class}, {"webview", WebView.class},
            {"fab_last_play", FloatingActionButton.class}, {"recycler_view", MainRecyclerView.class},
            {"appinstall_headline", TextView.class}, {"appinstall_body", TextView.class}, {"appinstall_price", TextView.class},
            {"appinstall_store", TextView.class}, {"appinstall_call_to_action", Button.class},
            {"appinstall_app_icon", ImageView.class}, {"appinstall_image", ImageView.class},
            {"appinstall_stars", RatingBar.class}, {"appinstall_media", MediaView.class},
            {"contentad_headline", TextView.class}, {"contentad_body", TextView.class},
            {"contentad_call_to_action", TextView.class}, {"contentad_advertiser", TextView.class},
            {"contentad_image", ImageView.class}, {"contentad_logo", ImageView.class},
            {"ib_load_quick_state", View.class}, {"ib_save_quick_state", View.class}, {"ib_play_back", View.class},
            {"ib_speedy_play", View.class}, {"ib_menu", View.class}, {"cardArticleOptionMenu", View.class},
            {"button_user_reset", View.class}, {"button_user_cancel", View.class}};

    /**
     * Every layout is checked against every CASTS row, so an id used in several layouts must have
     * the paired type in all of them. A View.class row passes for any view, so it only proves that
     * the id is present somewhere.
     */
    @Test
    public void everyLayoutInflatesWithTheViewTypesTheCodeCastsTo() throws Exception {
        // A set, so an id found in three layouts counts once. The final size check therefore also
        // needs every name in CASTS to be distinct.
        Set<Object> found = new HashSet<>();
        // Each public field of R.layout is a static int resource id, read with getInt(null), so a
        // new layout resource is checked without changing this test.
        for (Field layout : R.layout.class.getFields()) {
            // The throwaway FrameLayout parent lets the root's layout_ attributes be resolved.
            // Because attachToRoot is false, the layout's own root comes back rather than the
            // parent.
            View root = LayoutInflater.from(activity).inflate(layout.getInt(null), new FrameLayout(activity), false);
            for (Object[] cast : CASTS) {
                // getField throws NoSuchFieldException when a CASTS name is not an id at all,
                // which fails the test. A null result only means this layout lacks the id.
                View view = root.findViewById(R.id.class.getField((String) cast[0]).getInt(null));
                if (view != null) {
                    // The message pairs layout and id, as in "<layout>: toolbar".
                    assertTrue(layout.getName() + ": " + cast[0], ((Class<?>) cast[1]).isInstance(view));
                    found.add(cast[0]);
                }
            }
            // Layouts with this name prefix must have one of the two native ad views as their
            // root, whatever ids they hold.
            if (layout.getName().startsWith("ad_native_admob_")) {
                assertTrue(layout.getName(), root instanceof NativeAppInstallAdView || root instanceof NativeContentAdView);
            }
        }
        // If one row's id appears in no layout, found ends one short of CASTS.length and this
        // message reports it.
        assertEquals("ids looked up but in no layout", CASTS.length, found.size());
    }

    /** The reset item that each screen's fragment listens for. */
    private static String resetKey(String xml) {
        // Five screen names map to their own keys. Of the rest, names starting with
        // preference_unit_ (such as preference_unit_wsc) get the unit key and every other name
        // gets the layout key, so a new XML resource falls to the layout key unless it is listed
        // here.
        switch (xml) {
            case "preference_display":
                return "key_settings_display_reset";
            case "preference_global":
                return "key_global_settings_all_reset";
            case "preference_global_layout":
                return "key_global_layout_settings_all_reset";
            case "preference_shortcut":
                return "key_shortcut_settings_all_reset";
            case "preference_vr":
                return "key_vr_settings_all_reset";
            default:
                return xml.startsWith("preference_unit_") ? "key_unit_settings_all_reset" : "key_layout_settings_all_reset";
        }
    }

    /**
     * Each XML resource gets a fresh PreferenceManager, and the null root makes
     * inflateFromResource build a new PreferenceScreen for it.
     */
    @Test
    public void everyPreferenceScreenInflatesWithItsResetValidListsAndReachableTools() throws Exception {
        for (Field xml : R.xml.class.getFields()) {
            PreferenceScreen screen = new PreferenceManager(activity, 1).inflateFromResource(activity, xml.getInt(null), null);
            // Fails with the resource name when the screen lacks the reset item that resetKey
            // names for it.
            assertNotNull(xml.getName(), screen.findPreference(resetKey(xml.getName())));
            check(xml.getName(), screen);
        }
        // One screen-specific item is checked as well: the wsc unit screen must hold its birthday
        // item.
        assertNotNull(new PreferenceManager(activity, 1).inflateFromResource(activity, R.xml.preference_unit_wsc, null)
                .findPreference("key_settings_core_personal_data_birthday_wsc"));
    }

    /**
     * Groups are tested before intents, so a group's own intent is never resolved; only leaf items
     * are checked.
     */
    private void check(String xml, PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            String where = xml + ": " + preference.getKey();
            if (preference instanceof PreferenceGroup) {
                check(xml, (PreferenceGroup) preference);
            } else if (preference instanceof ListPreference) {
                ListPreference list = (ListPreference) preference;
                // Entries and entry values are paired by index, so differing lengths would leave a
                // label without a value or the reverse.
                assertEquals(where, list.getEntries().length, list.getEntryValues().length);
                // findIndexOfValue returns -1 when the value held after inflation matches no entry
                // value or is null, so either case fails here.
                assertTrue(where, list.findIndexOfValue(list.getValue()) >= 0);
            } else if (preference.getIntent() != null) {
                // resolveActivity returns null when no activity known to the package manager
                // matches the item's intent, which would leave a tap with nothing to open.
                assertNotNull(where, activity.getPackageManager().resolveActivity(preference.getIntent(), 0));
            }
        }
    }
}
