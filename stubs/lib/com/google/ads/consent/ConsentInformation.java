// Stand-in for the Consent SDK's ConsentInformation (the consent library, not served here): no server is asked.
// One instance per application. The status is what was last set (UNKNOWN at first); the location is outside
// the EEA and the provider list empty unless a test sets them (setRequestLocationInEeaOrUnknown,
// getAdProviders().add(...)).
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ConsentInformation {

    private static ConsentInformation instance;

    private final Context context;
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    private boolean inEea;
    private final List<AdProvider> adProviders = new ArrayList<>();

    private ConsentInformation(Context context) {
        this.context = context;
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        Context application = context.getApplicationContext();

        if (instance == null || instance.context != application) {
            instance = new ConsentInformation(application);
        }
        return instance;
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        // This stub keeps the status only in memory, so a new instance starts at UNKNOWN again;
        // the Consent SDK saves it in shared preferences.
        this.consentStatus = consentStatus;
    }

    /** Answers with the current status on the main looper. */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(consentStatus);
            }
        });
    }

    public List<AdProvider> getAdProviders() {
        return adProviders;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return inEea;
    }

    /** Set by tests only: whether the request counts as coming from the EEA. */
    public void setRequestLocationInEeaOrUnknown(boolean inEea) {
        this.inEea = inEea;
    }
}
