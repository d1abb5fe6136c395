/*
 * Shows the global settings screen from one XML resource and handles only its reset entry.
 * Confirming the reset dialog removes fourteen video, audio, input and snapshot keys, blanks the
 * save data path, writes the XML defaults back, sets six seek bar widgets to fixed values, shows a
 * toast and restarts the host activity. Every other click goes to the base class.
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

public class GlobalPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_global);
    }

	@Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
	    final String key = preference.getKey();
	    if (key != null) {
            // Only the reset key is intercepted; the reset waits for the dialog's OK button.
            if (key.equals("key_global_settings_all_reset")) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.settings_all_reset))
                        .setMessage(getString(R.string.settings_all_reset_confirm))
                        .setPositiveButton(getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The reset must come before finish so the activity, relaunched
                                // with the same intent, reads the new values; zero transitions
                                // suppress the animation.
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

        // Fourteen keys are removed so the defaults pass below can refill them; the four repeat
        // keys are among them and are also set again on their seek bars.
        editor.remove("list_video_filter_mode_key");
        editor.remove("checkbox_other_debug_show_fps");
        editor.remove("checkbox_audio_active_key");
        editor.remove("key_audio_volume");
        editor.remove("list_audio_delay_key");
        editor.remove("key_input_a_repeat");
        editor.remove("key_input_b_repeat");
        editor.remove("key_input_x_repeat");
        editor.remove("key_input_y_repeat");
        editor.remove("key_list_auto_save_when_game_exit");
        editor.remove("key_list_other_snap_shot_size");
        editor.remove("list_other_snap_shot_format_key");
        editor.remove("key_list_fast_forward_type");
        editor.remove("key_list_lr_button_mode");

        // The save data path is written rather than removed, so it is still present when
        // setDefaultValues runs and keeps this empty string instead of an XML default.
        editor.putString("key_settings_save_data_path", "");
        editor.apply();
        // readAgain true forces the resource to be read again; only the keys removed above, being
        // absent, receive their defaults.
        PreferenceManager.setDefaultValues(context, R.xml.preference_global, true);

        // Each seek bar is set directly after the defaults: both audio gain bars to 100 and the
        // four repeat bars to 2. The gain keys are not among those removed above, so these calls
        // are what this reset does to them.
        SeekBarPreference seekBarPreference = (SeekBarPreference) findPreference("key_audio_gain_left");
        seekBarPreference.setCurrentValue(100);
        seekBarPreference = (SeekBarPreference) findPreference("key_audio_gain_right");
        seekBarPreference.setCurrentValue(100);
        seekBarPreference = (SeekBarPreference) findPreference("key_input_a_repeat");
        seekBarPreference.setCurrentValue(2);
        seekBarPreference = (SeekBarPreference) findPreference("key_input_b_repeat");
        seekBarPreference.setCurrentValue(2);
        seekBarPreference = (SeekBarPreference) findPreference("key_input_x_repeat");
        seekBarPreference.setCurrentValue(2);
        seekBarPreference = (SeekBarPreference) findPreference("key_input_y_repeat");
        seekBarPreference.setCurrentValue(2);

        ToastCompat.makeText(preference.getContext(), R.string.settings_other_reset_msg, Toast.LENGTH_LONG).show();
    }
}
