/*
 * Shows the global layout settings screen from one XML resource and handles only its reset entry.
 * Confirming the reset dialog clears fifteen layout and input keys, writes the XML defaults back,
 * sets two seek bar widgets to fixed values, shows a toast and restarts the host activity. Every
 * other click goes straight to the base class.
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
import com.pavelsikun.seekbarpreference.SeekBarPreference;

import me.drakeet.support.toast.ToastCompat;

public class GlobalLayoutPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_global_layout);
    }

	@Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
	    String key = preference.getKey();
	    if (key != null) {
            // Only this key is handled; the dialog opens here, but the reset itself waits for the
            // OK button.
            if (key.equals("key_global_layout_settings_all_reset")) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.settings_all_reset))
                        .setMessage(getString(R.string.settings_all_reset_confirm))
                        .setPositiveButton(getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Resetting before finish means the activity started again with
                                // the same intent reads the restored values; the zero transitions
                                // make the restart look like a refresh.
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

        // Fifteen keys are removed; any key not listed keeps its stored value through the reset.
        editor.remove("list_settings_layout_direction_key");
        editor.remove("pref_vpad_alpha_key");
        editor.remove("key_checkbox_touch_vibrate");
        editor.remove("list_input_slanting_key");
        editor.remove("key_list_input_button_margin");
        editor.remove("checkbox_input_ab_detect_key");
        editor.remove("list_layout_toolbar_key");
        editor.remove("key_layout_toolbar_dismiss_delay_time");
        editor.remove("list_layout_system_bar_key");
        editor.remove("checkbox_show_screen_battery_soc");
        editor.remove("checkbox_show_screen_time");
        editor.remove("checkbox_show_game_menu");
        editor.remove("key_checkbox_show_fast_forward");
        editor.remove("key_list_auto_hide_virtual_input");
        editor.remove("key_display_background_color");

        editor.apply();
        // Must follow the removals, since setDefaultValues only writes keys that are absent;
        // readAgain true makes it reread the resource.
        PreferenceManager.setDefaultValues(context, R.xml.preference_global_layout, true);

        // The seek bars are set by hand after the defaults: key_input_vibrate_adjust to 40 and
        // pref_vpad_alpha_key to 100. key_input_vibrate_adjust is not removed above, so
        // setDefaultValues leaves its stored value and only this call changes it here.
        SeekBarPreference seekBarPreference = (SeekBarPreference) findPreference("key_input_vibrate_adjust");
        seekBarPreference.setCurrentValue(40);
        seekBarPreference = (SeekBarPreference) findPreference("pref_vpad_alpha_key");
        seekBarPreference.setCurrentValue(100);

        ToastCompat.makeText(preference.getContext(), R.string.settings_other_reset_msg, Toast.LENGTH_LONG).show();
    }
}
