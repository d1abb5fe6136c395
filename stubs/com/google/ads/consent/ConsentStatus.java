// Stand-in for the Consent SDK's ConsentStatus: the user's ad consent choice.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    PERSONALIZED,
    NON_PERSONALIZED
}
