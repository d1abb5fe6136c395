// Stand-in for Crashlytics: reported exceptions go to the log only, nothing is sent.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", throwable);
    }
}
