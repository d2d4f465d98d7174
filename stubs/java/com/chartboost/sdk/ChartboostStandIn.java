/*
 * Stand-in for the Chartboost SDK: only the members this project calls; ads answer from the
 * locations they are given and from ChartboostStandIn (fill).
 * This class holds the stand-in's settings and what it was asked; it is not part of the real SDK.
 */
package com.chartboost.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class ChartboostStandIn {
    // -- settings --
    /** When false every cache fails with NO_AD_FOUND. */
    public static boolean fill = true;

    // -- what the SDK was asked --
    public static final List<String> cachedLocations = new ArrayList<>();
    public static int showCount = 0;

    private ChartboostStandIn() {}

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
