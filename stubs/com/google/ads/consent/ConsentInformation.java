// Stand-in for the Consent SDK's ConsentInformation: takes the consent status; with no ad ever loaded,
// nothing asks for it.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static final ConsentInformation instance = new ConsentInformation();

    public static ConsentInformation getInstance(Context context) {
        return instance;
    }

    public void setConsentStatus(ConsentStatus status) {}
}
