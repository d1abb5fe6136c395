// Stand-in for the Consent SDK's ConsentInformation: takes the consent status. It has no location
// service behind it, so an update request is reported as done and the location as unknown (true).
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final ConsentInformation instance = new ConsentInformation();

    public static ConsentInformation getInstance(Context context) {
        return instance;
    }

    /**
     * The status is dropped here, while the real class stores it.
     */
    public void setConsentStatus(ConsentStatus status) {}

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
