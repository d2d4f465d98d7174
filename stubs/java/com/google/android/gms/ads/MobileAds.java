/*
 * Stand-in for the Google Mobile Ads SDK: only the members this project calls; ads answer from
 * the ad unit ids and requests they are given and from GmaStandIn (fill, eCPM, network, reward).
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    static boolean initialized = false;

    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        GmaStandIn.initializeCount++;
        GmaStandIn.post(() -> {
            initialized = true;
            if (listener != null) listener.onInitializationComplete(new InitializationStatus());
        });
    }

    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        GmaStandIn.adInspectorCount++;
        GmaStandIn.post(() -> {
            if (listener != null) listener.onAdInspectorClosed(initialized ? null : new AdInspectorError(0, "SDK not initialized", "com.google.android.gms.ads"));
        });
    }
}
