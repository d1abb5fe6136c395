// Stand-in for the Consent SDK's ConsentInformation: keeps the consent status in memory.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static final ConsentInformation instance = new ConsentInformation();

    private ConsentStatus consentStatus;

    public static ConsentInformation getInstance(Context context) {
        return instance;
    }

    public void setConsentStatus(ConsentStatus status) {
        consentStatus = status;
    }
}
