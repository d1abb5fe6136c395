// Stand-in for FirebaseRemoteConfigSettings: the settings the code builds (developer mode off).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public boolean isDeveloperModeEnabled() {
        return false;
    }

    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
