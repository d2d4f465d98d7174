/*
 * Stand-in for the Verve HyBid SDK: only the members this project calls; ads answer from the zone
 * ids they are given and from HyBidStandIn (fill).
 */
package net.pubnative.lite.sdk;

import android.app.Application;

public final class HyBid {
    public interface InitialisationListener {
        void onInitialisationFinished(boolean success);
    }

    static boolean initialized = false;

    private HyBid() {}

    public static void initialize(String appToken, Application application, InitialisationListener listener) {
        HyBidStandIn.post(() -> {
            initialized = appToken != null && !appToken.isEmpty();
            if (listener != null) listener.onInitialisationFinished(initialized);
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
