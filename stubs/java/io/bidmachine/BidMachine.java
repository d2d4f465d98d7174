/*
 * Stand-in for the BidMachine SDK: only the members this project calls; ads answer from the
 * requests they are given (price floor) and from BidMachineStandIn (fill, price, creative).
 */
package io.bidmachine;

import android.content.Context;

public final class BidMachine {
    static boolean initialized = false;
    static boolean consent = false;
    static String usPrivacyString = null;

    private BidMachine() {}

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context, String sourceId, InitializationCallback callback) {
        BidMachineStandIn.post(() -> {
            initialized = true;
            if (callback != null) callback.onInitialized();
        });
    }

    public static void setConsentConfig(boolean hasConsent, String consentString) {
        consent = hasConsent;
    }

    public static void setUSPrivacyString(String usPrivacyString) {
        BidMachine.usPrivacyString = usPrivacyString;
    }
}
