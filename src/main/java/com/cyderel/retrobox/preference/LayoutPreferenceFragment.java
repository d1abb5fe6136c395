/*
 * Shows the on-screen layout settings for the current console, with the XML resource chosen by
 * ConsoleSettings when the fragment is created. Confirming the reset entry's dialog removes that
 * console's layout keys from the default shared preferences, writes defaults from the same
 * resource, clears the stored layouts held by AdState and restarts the host activity. prefResId
 * and consoleSettings are set in onCreate and read again during the reset, so the keys and the
 * defaults come from the same settings object that built the screen.
 */
package com.cyderel.retrobox.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.AdState;
import com.cyderel.retrobox.console.ConsoleSettings;

import me.drakeet.support.toast.ToastCompat;

public class LayoutPreferenceFragment extends PreferenceFragment {
    /**
     * Resource the screen was built from; kept so the reset reapplies defaults from this same XML
     * without asking ConsoleSettings again.
     */
    private int prefResId;
    /**
     * Created once in onCreate and asked again during the reset for the console code that decides
     * which keys are removed.
     */
    private ConsoleSettings consoleSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to run before addPreferencesFromResource, because the resource id comes from
        // it.
        consoleSettings = new ConsoleSettings(getActivity().getApplicationContext());
        prefResId = consoleSettings.getLayoutPreferencesXml();
        addPreferencesFromResource(prefResId);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        String key = preference.getKey();
        if (key != null) {
            // Only the reset key is intercepted; returning true below stops the base class from
            // handling it, and the reset waits for OK.
            if (key.equals("key_layout_settings_all_reset")) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.settings_all_reset))
                        .setMessage(getString(R.string.settings_all_reset_confirm))
                        .setPositiveButton(getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Resetting first means the activity started again with the same
                                // intent, and with it a new fragment, reads the restored values;
                                // the zero transitions hide the restart.
                                resetPreferences(preference);
                                getActivity().finish();
                                getActivity().overridePendingTransition(0, 0);
                                startActivity(getActivity().getIntent());
                                getActivity().overridePendingTransition(0, 0);
                            }
                        })
                        .show();
                return true;
            }
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void resetPreferences(Preference preference) {
        Context context = preference.getContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // The code is read at reset time from the same ConsoleSettings instance that chose
        // prefResId in onCreate.
        String consoleCode = consoleSettings.getConsoleCode();

        // Each case removes that console's screen size key, its portrait and landscape button size
        // keys and its macro key, plus any console-specific extras. A code that matches no case
        // removes nothing, yet the defaults, layout clearing and toast after the switch still run.
        switch (consoleCode) {
            // PSX has the most extras, the l3r3 key and three analog stick keys, for eight keys in
            // all.
            case "PSX":
                editor.remove("key_list_settings_layout_screen_size_psx");
                editor.remove("key_list_settings_layout_button_size_portrait_psx");
                editor.remove("key_list_settings_layout_button_size_landscape_psx");
                editor.remove("key_checkbox_input_l3r3_psx");
                editor.remove("key_checkbox_input_analog_stick_l_psx");
                editor.remove("key_checkbox_input_analog_stick_r_psx");
                editor.remove("key_checkbox_input_analog_stick_psx");
                editor.remove("key_checkbox_input_enable_macro_psx");
                break;

            // NES also removes its mic key, five keys in all.
            case "NES":
                editor.remove("key_list_settings_layout_screen_size_nes");
                editor.remove("key_list_settings_layout_button_size_portrait_nes");
                editor.remove("key_list_settings_layout_button_size_landscape_nes");
                editor.remove("key_checkbox_core_enable_mic_nes");
                editor.remove("key_checkbox_input_enable_macro_nes");
                break;

            // GBA, GBC, SNES, PCE and N64 each remove only the four common keys.
            case "GBA":
                editor.remove("key_list_settings_layout_screen_size_gba");
                editor.remove("key_list_settings_layout_button_size_portrait_gba");
                editor.remove("key_list_settings_layout_button_size_landscape_gba");
                editor.remove("key_checkbox_input_enable_macro_gba");
                break;

            case "GBC":
                editor.remove("key_list_settings_layout_screen_size_gbc");
                editor.remove("key_list_settings_layout_button_size_portrait_gbc");
                editor.remove("key_list_settings_layout_button_size_landscape_gbc");
                editor.remove("key_checkbox_input_enable_macro_gbc");
                break;

            case "SNES":
                editor.remove("key_list_settings_layout_screen_size_snes");
                editor.remove("key_list_settings_layout_button_size_portrait_snes");
                editor.remove("key_list_settings_layout_button_size_landscape_snes");
                editor.remove("key_checkbox_input_enable_macro_snes");
                break;

            case "PCE":
                editor.remove("key_list_settings_layout_screen_size_pce");
                editor.remove("key_list_settings_layout_button_size_portrait_pce");
                editor.remove("key_list_settings_layout_button_size_landscape_pce");
                editor.remove("key_checkbox_input_enable_macro_pce");
                break;

            case "N64":
                editor.remove("key_list_settings_layout_screen_size_n64");
                editor.remove("key_list_settings_layout_button_size_portrait_n64");
                editor.remove("key_list_settings_layout_button_size_landscape_n64");
                editor.remove("key_checkbox_input_enable_macro_n64");
                break;

            // MD also removes its 6button pad key.
            case "MD":
                editor.remove("key_list_settings_layout_screen_size_md");
                editor.remove("key_list_settings_layout_button_size_portrait_md");
                editor.remove("key_list_settings_layout_button_size_landscape_md");
                editor.remove("key_checkbox_core_6button_pad_md");
                editor.remove("key_checkbox_input_enable_macro_md");
                break;

            // WSC also removes its portrait mode key.
            case "WSC":
                editor.remove("key_list_settings_layout_screen_size_wsc");
                editor.remove("key_list_settings_layout_button_size_portrait_wsc");
                editor.remove("key_list_settings_layout_button_size_landscape_wsc");
                editor.remove("key_checkbox_core_enable_portrait_mode_wsc");
                editor.remove("key_checkbox_input_enable_macro_wsc");
                break;

            // NDS also removes its touch input key.
            case "NDS":
                editor.remove("key_list_settings_layout_screen_size_nds");
                editor.remove("key_list_settings_layout_button_size_portrait_nds");
                editor.remove("key_list_settings_layout_button_size_landscape_nds");
                editor.remove("key_checkbox_input_enable_macro_nds");
                editor.remove("key_checkbox_input_enable_touch_input_nds");
                break;

            // PSP adds only the left analog stick key to the four common keys.
            case "PSP":
                editor.remove("key_list_settings_layout_screen_size_psp");
                editor.remove("key_list_settings_layout_button_size_portrait_psp");
                editor.remove("key_list_settings_layout_button_size_landscape_psp");
                editor.remove("key_checkbox_input_analog_stick_l_psp");
                editor.remove("key_checkbox_input_enable_macro_psp");
                break;
        }

        editor.apply();
        // Must follow apply of the removals, since setDefaultValues only fills keys with no stored
        // value; readAgain true makes it reread prefResId even if its defaults were read before.
        PreferenceManager.setDefaultValues(context, prefResId, true);

        // The stored on-screen button positions are cleared together with the layout settings; it
        // is the one side effect of this reset that reaches beyond preferences.
        AdState adState = new AdState(context);
        adState.clearLayouts();

        ToastCompat.makeText(preference.getContext(), R.string.settings_other_reset_msg, Toast.LENGTH_LONG).show();
    }
}
