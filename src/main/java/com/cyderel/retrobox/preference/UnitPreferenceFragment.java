/*
 * Shows the emulator settings screen for the current console and lets the user reset that
 * console's settings. onCreate builds config, loads the settings XML it names and keeps that
 * resource id. For WSC it also links the birthday entry to a date picker that reads and writes
 * three int preferences. A click on the reset entry opens a confirmation dialog. On OK,
 * resetPreferences removes the console's keys, writes the XML defaults back and sets paths kept in
 * AdState to "none", and the activity is then restarted so the screen is rebuilt.
 */
package com.cyderel.retrobox.preference;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.Toast;

import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.AdState;
import com.cyderel.retrobox.console.ConsoleSettings;

import me.drakeet.support.toast.ToastCompat;

public class UnitPreferenceFragment extends PreferenceFragment {

    /**
     * Built from the application context in onCreate. It supplies the XML id and the console code,
     * so every other method assumes onCreate has already run.
     */
    private ConsoleSettings config;
    private int preferenceResId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = new ConsoleSettings(getActivity().getApplicationContext());

        // The resource id is kept so that resetPreferences can restore defaults from the same XML
        // that was loaded here.
        preferenceResId = config.getUnitPreferencesXml();
        addPreferencesFromResource(preferenceResId);

        // The birthday entry is looked up only when the current console is WSC, so other consoles'
        // layouts get no listener here.
        if (config.isCurrentConsole("WSC"))
        {
            Preference birthdayPref = findPreference("key_settings_core_personal_data_birthday_wsc");
            birthdayPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    showBirthdayDialog(pref);
                    // Returning false leaves the click unhandled, so it still reaches
                    // onPreferenceTreeClick. There the key is not the reset key, and the click
                    // falls through to the base class.
                    return false;
                }
            });
        }
    }
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        final String key = preference.getKey();
        // A preference without a key cannot be the reset entry. Checking for null first also
        // avoids calling equals on null.
        if (key == null)
            return super.onPreferenceTreeClick(preferenceScreen, preference);

        if (key.equals("key_unit_settings_all_reset")) {
            // The reset runs only from the dialog's OK button. Dismissing the dialog leaves every
            // setting as it was.
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.settings_all_reset))
                    .setMessage(getString(R.string.settings_all_reset_confirm))
                    .setPositiveButton(getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The reset has to finish before the restart, because the new activity
                            // instance rebuilds the screen from the values it writes.
                            resetPreferences(preference);
                            getActivity().finish();

                            // restart the activity without animation so the reset values are shown
                            getActivity().overridePendingTransition(0, 0);
                            startActivity(getActivity().getIntent());
                            getActivity().overridePendingTransition(0, 0);
                        }
                    });

            alertDialogBuilder.show();
            // Returning true marks the click as handled, so the base class does nothing more with
            // it.
            return true;
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Opens a date picker preset from the stored WSC birthday and saves the chosen date as year,
     * one-based month and day. The listener runs only when a date is set, so cancelling writes
     * nothing.
     */
    private void showBirthdayDialog(final Preference preference)
    {
        Context context = preference.getContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The defaults of 1970, 1 and 1 apply when no birthday has been stored yet and must match
        // the values written by resetPreferences.
        int year = prefs.getInt("key_settings_core_personal_data_birthday_year_wsc", 1970);
        int month = prefs.getInt("key_settings_core_personal_data_birthday_month_wsc", 1);
        int day = prefs.getInt("key_settings_core_personal_data_birthday_day_wsc", 1);

        DatePickerDialog.OnDateSetListener dateCallback = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                final SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("key_settings_core_personal_data_birthday_year_wsc", year);
                // the picker's month is zero-based, the stored month is one-based
                edit.putInt("key_settings_core_personal_data_birthday_month_wsc", month+1);
                edit.putInt("key_settings_core_personal_data_birthday_day_wsc", day);
                // apply updates the in-memory values at once and writes to disk in the background,
                // so the next opening of the picker already sees the new date.
                edit.apply();
            }
        };

        // The stored month is turned back into the picker's zero-based form. A stored 3 opens the
        // picker on March, index 2. Picking December, index 11, stores 12.
        DatePickerDialog datePickerDialog = new DatePickerDialog(preference.getContext(), dateCallback, year, month - 1, day);
        datePickerDialog.show();
    }

    /**
     * Restores defaults in three steps: remove the current console's listed keys, let
     * setDefaultValues write the XML defaults for keys that are now absent, then set file paths
     * kept in AdState to "none". Any key not listed for the console keeps its value.
     */
    private void resetPreferences(Preference preference)
    {
        Context context = preference.getContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = prefs.edit();
        // Each case lists the keys of one console. An unknown code reaches default and removes
        // nothing, but the defaults pass, the AdState steps and the toast below still run.
        switch (config.getConsoleCode())
        {
            case "GBA":
                edit.remove("key_list_fast_forward_gba");
                edit.remove("key_checkbox_core_rewind_enable_gba");
                edit.remove("key_value_rewind_interval_time_msec_gba");
                edit.remove("key_value_rewind_save_period_time_gba");
                edit.remove("key_list_core_frame_skip_mode_gba");
                edit.remove("key_checkbox_other_cheat_enable_gba");
                edit.remove("key_checkbox_bios_enable_gba");
                break;
            case "GBC":
                edit.remove("key_list_fast_forward_gbc");
                edit.remove("key_checkbox_core_rewind_enable_gbc");
                edit.remove("key_value_rewind_interval_time_msec_gbc");
                edit.remove("key_value_rewind_save_period_time_gbc");
                edit.remove("key_list_video_frame_skip_mode_gbc");
                edit.remove("key_checkbox_other_cheat_enable_gbc");
                edit.remove("key_list_video_palette_gbc");
                edit.remove("key_list_hw_type_gbc");
                edit.remove("key_checkbox_core_sgb_border_gbc");
                break;
            case "MD":
                edit.remove("key_list_fast_forward_md");
                edit.remove("key_checkbox_core_rewind_enable_md");
                edit.remove("key_value_rewind_interval_time_msec_md");
                edit.remove("key_value_rewind_save_period_time_md");
                edit.remove("key_list_video_frame_skip_mode_md");
                edit.remove("key_checkbox_other_cheat_enable_md");
                edit.remove("key_list_region_md");
                break;
            case "NES":
                edit.remove("key_list_fast_forward_nes");
                edit.remove("key_checkbox_core_rewind_enable_nes");
                edit.remove("key_value_rewind_interval_time_msec_nes");
                edit.remove("key_value_rewind_save_period_time_nes");
                edit.remove("key_list_video_frame_skip_mode_nes");
                edit.remove("key_checkbox_other_cheat_enable_nes");
                edit.remove("key_checkbox_core_show_overscan_nes");
                break;
            case "PCE":
                edit.remove("key_list_fast_forward_pce");
                edit.remove("key_checkbox_core_rewind_enable_pce");
                edit.remove("key_value_rewind_interval_time_msec_pce");
                edit.remove("key_value_rewind_save_period_time_pce");
                edit.remove("key_list_video_frame_skip_mode_pce");
                edit.remove("key_checkbox_other_cheat_enable_pce");
                edit.remove("key_list_core_pce_ocmultiplier");
                edit.remove("key_core_pce_nospritelimit");
                edit.remove("key_core_pce_cdimagecache");
                edit.remove("key_list_core_pce_cdspeed");
                break;
            case "PSX":
                edit.remove("key_list_fast_forward_psx");
                edit.remove("key_checkbox_core_rewind_enable_psx");
                edit.remove("key_value_rewind_interval_time_msec_psx");
                edit.remove("key_value_rewind_save_period_time_psx");
                edit.remove("key_list_video_frame_skip_mode_psx");
                edit.remove("key_checkbox_other_cheat_enable_psx");
                edit.remove("key_list_region_psx");
                edit.remove("key_list_core_frame_skip_psx");
                edit.remove("key_list_bios_hle_psx");
                edit.remove("key_list_memory_card_mode_psx");
                edit.remove("key_list_memory_card_active_slot_psx");
                edit.remove("key_checkbox_core_gpu_upscaling_psx");
                edit.remove("key_checkbox_core_gpu_speedhack_psx");
                edit.remove("key_checkbox_core_spu_reverb_psx");
                edit.remove("key_list_core_spu_interpolation_psx");
                edit.remove("key_list_core_controller_type_psx");
                break;
            case "SNES":
                edit.remove("key_list_fast_forward_snes");
                edit.remove("key_checkbox_core_rewind_enable_snes");
                edit.remove("key_value_rewind_interval_time_msec_snes");
                edit.remove("key_value_rewind_save_period_time_snes");
                edit.remove("key_list_video_frame_skip_mode_snes");
                edit.remove("key_checkbox_other_cheat_enable_snes");
                break;
            case "N64":
                edit.remove("key_list_fast_forward_n64");
                edit.remove("key_checkbox_core_rewind_enable_n64");
                edit.remove("key_value_rewind_interval_time_msec_n64");
                edit.remove("key_value_rewind_save_period_time_n64");
                edit.remove("key_list_core_frame_skip_mode_n64");
                edit.remove("key_list_core_cpu_n64");
                edit.remove("key_list_core_rsp_mode_n64");
                edit.remove("key_checkbox_core_gpu_upscaling_n64");
                edit.remove("key_checkbox_other_cheat_enable_n64");
                break;
            case "WSC":
                edit.remove("key_list_fast_forward_wsc");
                edit.remove("key_checkbox_core_rewind_enable_wsc");
                edit.remove("key_value_rewind_interval_time_msec_wsc");
                edit.remove("key_value_rewind_save_period_time_wsc");
                edit.remove("key_list_video_frame_skip_mode_wsc");
                edit.remove("key_checkbox_other_cheat_enable_wsc");
                edit.remove("key_settings_core_personal_data_name_wsc");
                edit.remove("key_list_settings_core_personal_data_sex_wsc");
                edit.remove("key_list_settings_core_personal_data_blood_wsc");
                // The birthday is written as explicit ints rather than removed. This gives the
                // same 1970, 1, 1 that showBirthdayDialog falls back to.
                edit.putInt("key_settings_core_personal_data_birthday_year_wsc", 1970);
                edit.putInt("key_settings_core_personal_data_birthday_month_wsc", 1);
                edit.putInt("key_settings_core_personal_data_birthday_day_wsc", 1);
                break;
            case "NDS":
                edit.remove("key_list_fast_forward_nds");
                edit.remove("key_checkbox_core_rewind_enable_nds");
                edit.remove("key_value_rewind_interval_time_msec_nds");
                edit.remove("key_value_rewind_save_period_time_nds");
                edit.remove("key_list_core_frame_skip_mode_nds");
                edit.remove("key_checkbox_other_cheat_enable_nds");
                edit.remove("key_checkbox_bios_enable_nds");
                edit.remove("key_checkbox_fw_enable_nds");
                edit.remove("key_list_core_firmware_language_nds");
                edit.remove("key_list_core_cpu_nds");
                edit.remove("key_list_core_3d_renderer_nds");
                edit.remove("checkbox_core_cpu_cycle_nds");
                edit.remove("key_checkbox_core_use_mmp_fast_load_nds");
                break;
            case "PSP":
                edit.remove("key_list_fast_forward_psp");
                edit.remove("key_checkbox_core_rewind_enable_psp");
                edit.remove("key_list_core_audio_latency_psp");
                edit.remove("key_list_core_cpu_clock_speed_psp");
                edit.remove("key_list_core_button_preference_psp");
                edit.remove("key_value_rewind_interval_time_msec_psp");
                edit.remove("key_value_rewind_save_period_time_psp");
                edit.remove("key_list_core_frame_skip_psp");
                edit.remove("key_checkbox_other_cheat_enable_psp");
                edit.remove("key_list_core_system_language_psp");
                edit.remove("key_list_core_gpu_internal_resolution_psp");
                break;
            default:
                break;
        }

        // This must come before setDefaultValues, which only fills keys that have no value. apply
        // updates the in-memory map at once, so the removed keys are already absent when the
        // defaults are written.
        edit.apply();

        // With readAgain set to true, the XML is parsed again even if its defaults were applied
        // before. Without it, the call could skip the file and leave the removed keys empty.
        PreferenceManager.setDefaultValues(preference.getContext(), preferenceResId, true);

        AdState adState = new AdState(preference.getContext());

        // For NDS the two GBA slot paths are set to "none" whether or not config reports BIOS use.
        if (config.isCurrentConsole("NDS"))
        {
            adState.setGbaSlotRomPath("none");
            adState.setGbaSlotSavePath("none");
        }

        // NDS resets three entries, its two BIOS paths and its firmware. Every other console that
        // uses a BIOS resets the single "BIOS" entry.
        if (config.usesBios()) {

            if (config.isCurrentConsole("NDS"))
            {
                adState.setBiosPath("NDS_BIOS_ARM7", "none");
                adState.setBiosPath("NDS_BIOS_ARM9", "none");
                adState.setBiosPath("NDS_FW", "none");
            } else {
                adState.setBiosPath("BIOS", "none");
            }
        }

        ToastCompat.makeText(preference.getContext(), R.string.settings_other_reset_msg, Toast.LENGTH_LONG).show();
    }
}
