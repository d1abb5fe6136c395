/*
 * Compares the installed version code with one published through Firebase Remote Config and tells
 * a callback whether an update exists. checkForUpdate applies default settings, starts a fetch,
 * and then reads the flag and version that are active at that moment. Fetched values are activated
 * later, when the fetch completes. A NullPointerException or IllegalStateException is reported as
 * up to date.
 */
package com.cyderel.retrobox.main;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.cyderel.retrobox.utility.FileUtils;

public class UpdateChecker {
    public void checkForUpdate(Activity activity, UpdateCallback callback) {
        // Without a callback nothing is fetched.
        if (callback == null) {
            return;
        }

        try {
            Context context = activity.getApplicationContext();
            final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

            applySettings(remoteConfig);
            fetchRemoteConfig(activity, remoteConfig);

            if (isUpdateAvailable(context, remoteConfig)) {
                String message = getRemoteString(remoteConfig, "update_message");

                callback.onUpdateAvailable(getRemoteVersionCode(remoteConfig), message);
            } else {
                callback.onUpToDate();
            }
        } catch(NullPointerException | IllegalStateException e) {
            e.printStackTrace();

            callback.onUpToDate();
        }
    }

    private void applySettings(FirebaseRemoteConfig remoteConfig) {
        FirebaseRemoteConfigSettings remoteConfigSettings =
                new FirebaseRemoteConfigSettings.Builder()
                        .build();

        remoteConfig.setConfigSettings(remoteConfigSettings);
    }

    private void fetchRemoteConfig(Activity activity, final FirebaseRemoteConfig remoteConfig) {
        try {
            // Cache expiry in seconds: 0 in developer mode forces a fresh fetch, and otherwise
            // values up to an hour old are reused.
            long cacheTime = remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() ? 0 : 3600;

            remoteConfig.fetch(cacheTime).addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (!task.isSuccessful()) {
                        return;
                    }

                    // Only a successful fetch is activated; the listener is tied to the activity's
                    // lifecycle.
                    remoteConfig.activateFetched();
                }
            });
        } catch (NullPointerException|IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private boolean isUpdateAvailable(Context context, FirebaseRemoteConfig remoteConfig) {
        // An update is reported only when the flag is on and the remote code is higher: installed
        // 10 with remote 12 gives true, and remote 10 gives false.
        boolean showFlag = remoteConfig.getBoolean("show_update_notification_flag");

        if (!showFlag) {
            return false;
        }

        int currentVersion = FileUtils.getVersionCode(context);
        int serverVersion = getRemoteVersionCode(remoteConfig);

        if (currentVersion < serverVersion) {
            return true;
        }

        return false;
    }

    private int getRemoteVersionCode(FirebaseRemoteConfig remoteConfig) {
        int versionCode = 0;

        try {
            String versionText = remoteConfig.getString("application_version_code");

            // For example, "42" gives 42.
            versionCode = Integer.parseInt(versionText);
        } catch (NumberFormatException e) {
            // not a number: treated as version 0
        }

        return versionCode;
    }

    private String getRemoteString(FirebaseRemoteConfig remoteConfig, String key) {
        return remoteConfig.getString(key);
    }

    public interface UpdateCallback {
        void onUpToDate();
        void onUpdateAvailable(int latestVersion, String message);
    }
}
