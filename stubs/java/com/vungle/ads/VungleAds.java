/*
 * Stand-in for the Vungle (Liftoff Monetize) SDK: only the members this project calls; ads answer
 * from the placements they are given and from VungleStandIn (fill).
 */
package com.vungle.ads;

import android.content.Context;

public final class VungleAds {
    static boolean initialized = false;

    private VungleAds() {}

    public static void init(Context context, String appId, InitializationListener listener) {
        VungleStandIn.post(() -> {
            if (appId == null || appId.isEmpty()) {
                listener.onError(new VungleError(2, "Invalid app id"));
                return;
            }
            initialized = true;
            listener.onSuccess();
        });
    }
}
