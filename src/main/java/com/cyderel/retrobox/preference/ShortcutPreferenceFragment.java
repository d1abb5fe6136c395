/*
 * Shows the shortcut settings screen from one XML resource and handles only its reset entry.
 * Confirming the reset dialog removes the four volume button shortcut keys, writes the XML
 * defaults back, shows a toast and restarts the host activity so the rebuilt screen shows those
 * defaults. Every other click goes to the base class.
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

import me.drakeet.support.toast.ToastCompat;

public class ShortcutPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_shortcut);
    }


    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        String key = preference.getKey();
        if (key != null) {
            // Returning true below keeps the base class from acting on this entry; the reset
            // itself waits for OK.
            if (key.equals("key_shortcut_settings_all_reset")) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.settings_all_reset))
                        .setMessage(getString(R.string.settings_all_reset_confirm))
                        .setPositiveButton(getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Resetting before finish means the activity started again with
                                // the same intent reads the restored values; zero transitions hide
                                // the swap.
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

        // The short and long press keys for volume up and down are the four keys cleared; any
        // other key keeps its stored value.
        editor.remove("key_list_shortcut_volume_up_button");
        editor.remove("key_list_shortcut_volume_down_button");
        editor.remove("key_list_shortcut_volume_up_button_long");
        editor.remove("key_list_shortcut_volume_down_button_long");

        editor.apply();
        // This relies on the removals above, because setDefaultValues only writes keys that have
        // no value; readAgain true makes it reread the resource.
        PreferenceManager.setDefaultValues(context, R.xml.preference_shortcut, true);

        ToastCompat.makeText(preference.getContext(), R.string.settings_other_reset_msg, Toast.LENGTH_LONG).show();
    }
}
