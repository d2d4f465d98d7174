/*
 * Stand-in for the DT Exchange (Fyber Marketplace) SDK: only the members this project calls; ad
 * spots answer from the spot ids they are given and from FyberStandIn (fill).
 */
package com.fyber.inneractive.sdk.external;

import android.content.Context;

public final class InneractiveAdManager {
    static boolean initialized = false;

    private InneractiveAdManager() {}

    public static void initialize(Context context, String appId, OnFyberMarketplaceInitializedListener listener) {
        FyberStandIn.post(() -> {
            initialized = appId != null && !appId.isEmpty();
            listener.onFyberMarketplaceInitialized(initialized
                    ? OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY
                    : OnFyberMarketplaceInitializedListener.FyberInitStatus.INVALID_APP_ID);
        });
    }

    public static boolean wasInitialized() {
        return initialized;
    }
}
