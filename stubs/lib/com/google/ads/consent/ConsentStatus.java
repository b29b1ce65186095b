// Stand-in for the Consent SDK's ConsentStatus (the consent library, not served here).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
