/*
 * Shows the display settings screen from one XML resource and reacts to clicks on three keys.
 * Confirming the reset entry's dialog removes the display keys from the default shared
 * preferences, writes the XML defaults back and restarts the host activity, so the screen is
 * rebuilt from the new values. Clicks on the box art toggle and on the language entry only show an
 * informational dialog, then go on to the framework's normal click handling.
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

public class DisplayPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_display);
    }


    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        // A preference with no key skips every branch and gets only the base handling at the end.
        final String key = preference.getKey();
        if (key != null) {
            if (key.equals("key_settings_display_reset")) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.settings_all_reset))
                        .setMessage(getString(R.string.settings_all_reset_confirm))
                        .setPositiveButton(getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The reset runs before the restart so the relaunched screen reads
                                // the cleared and re-defaulted values. Finishing and then starting
                                // the same intent recreates the fragment, and the zero transitions
                                // hide the swap.
                                resetPreferences(preference);
                                getActivity().finish();
                                getActivity().overridePendingTransition(0, 0);
                                startActivity(getActivity().getIntent());
                                getActivity().overridePendingTransition(0, 0);
                            }
                        })
                        .show();
                // Returning true marks the click as handled, so the base class does nothing more
                // for the reset entry. The dialog is still open at this point, and nothing is
                // reset unless OK is pressed.
                return true;
            } else if (key.equals("settings_display_show_box_art")) {
                Context context = preference.getContext();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The framework stores a toggled two-state preference before this callback runs,
                // so true here means the option has just been turned on; turning it off shows no
                // dialog. false is only the fallback when the key has never been stored.
                boolean enable_display_box_art = sharedPreferences.getBoolean(key, false);
                if (enable_display_box_art) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.settings_display_box_art_caution_title))
                            .setMessage(getString(R.string.settings_display_box_art_caution_message))
                            .setPositiveButton(getString(R.string.string_ok), null)
                            .show();
                }
            } else if (key.equals("key_settings_display_language")) {
                // This caution appears on every click of the language entry and changes no
                // setting; the click then falls through to the base handler.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.settings_language_catuion_title))
                        .setMessage(getString(R.string.settings_language_catuion_message))
                        .setPositiveButton(getString(R.string.string_ok), null)
                        .show();
            }
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void resetPreferences(Preference preference) {
        Context context = preference.getContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Removing these keys is what lets setDefaultValues below restore them, because that call
        // only fills keys that have no stored value.
        editor.remove("key_settings_display_language");
        editor.remove("key_settings_display_view_type");
        editor.remove("key_settings_display_floating_button");
        editor.remove("key_settings_display_enable_box_art");
        editor.remove("settings_display_show_box_art");
        editor.apply();

        // readAgain is true, so the resource is applied even if its defaults were read before;
        // each key removed above gets its XML default again.
        PreferenceManager.setDefaultValues(context, R.xml.preference_display, true);

        ToastCompat.makeText(preference.getContext(), R.string.settings_other_reset_msg, Toast.LENGTH_LONG).show();
    }
}
