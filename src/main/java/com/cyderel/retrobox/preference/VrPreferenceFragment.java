/*
 * Shows the VR settings screen loaded from preference_vr and offers a reset. Clicking the reset
 * entry opens a confirmation dialog. On OK, resetPreferences removes the two VR keys and writes
 * the XML defaults back, and the activity is then restarted so the screen shows the restored
 * values.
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

public class VrPreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_vr);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        final String key = preference.getKey();
        // A null key cannot match the reset key, and this check keeps equals from being called on
        // null.
        if (key == null)
            return super.onPreferenceTreeClick(preferenceScreen, preference);

        if (key.equals("key_vr_settings_all_reset")) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.settings_all_reset))
                    .setMessage(getString(R.string.settings_all_reset_confirm))
                    .setPositiveButton(getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resetPreferences(preference);
                            getActivity().finish();

                            // restart the activity without animation so the reset values are shown
                            getActivity().overridePendingTransition(0, 0);
                            startActivity(getActivity().getIntent());
                            getActivity().overridePendingTransition(0, 0);
                        }
                    });

            alertDialogBuilder.show();
            // Returning true consumes the click, so the base class does not handle it as well.
            return true;
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void resetPreferences(Preference preference)
    {
        Context context = preference.getContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = prefs.edit();
        // The keys must be removed and applied before setDefaultValues, because it only writes
        // defaults for keys with no stored value.
        edit.remove("key_cb_vr_enable");
        edit.remove("key_int_vr_size_percent");
        edit.apply();

        // readAgain true forces the XML to be read even if its defaults were applied before.
        PreferenceManager.setDefaultValues(preference.getContext(), R.xml.preference_vr, true);
        Toast.makeText(preference.getContext(), R.string.settings_other_reset_msg, Toast.LENGTH_LONG).show();
    }
}
