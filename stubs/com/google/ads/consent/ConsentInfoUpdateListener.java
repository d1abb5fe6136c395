// Stand-in for the Consent SDK's ConsentInfoUpdateListener: hears the end of a consent information update.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
