/*
 * Stand-in for the Chartboost SDK: only the members this project calls; ads answer from the
 * locations they are given and from ChartboostStandIn (fill).
 */
package com.chartboost.sdk;

import android.content.Context;

import com.chartboost.sdk.callbacks.StartCallback;
import com.chartboost.sdk.events.StartError;

public final class Chartboost {
    static boolean started = false;

    private Chartboost() {}

    public static void startWithAppId(Context context, String appId, String appSignature, StartCallback onStarted) {
        ChartboostStandIn.post(() -> {
            boolean ok = appId != null && !appId.isEmpty() && appSignature != null && !appSignature.isEmpty();
            started = ok;
            onStarted.onStartCompleted(ok ? null : new StartError(StartError.Code.INVALID_CREDENTIALS));
        });
    }

    public static boolean isSdkStarted() {
        return started;
    }
}
