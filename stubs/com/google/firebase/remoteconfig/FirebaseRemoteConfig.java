// Stand-in for FirebaseRemoteConfig: no server, a fetch brings nothing new, so every key answers its default.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        configSettings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(configSettings);
    }

    /**
     * Always succeeds at once, and cacheExpirationSeconds is ignored.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return new Task<>(true);
    }

    /** Nothing was fetched, so nothing is activated. */
    public boolean activateFetched() {
        return false;
    }

    /** The code sets no defaults, so a key has the static default: false. */
    public boolean getBoolean(String key) {
        return false;
    }

    /** The code sets no defaults, so a key has the static default: "". */
    public String getString(String key) {
        return "";
    }
}
