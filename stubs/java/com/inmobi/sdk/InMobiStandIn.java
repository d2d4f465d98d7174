/*
 * Stand-in for the InMobi SDK: only the members this project calls; ads answer from the
 * placements they are given and from InMobiStandIn (fill, bid, creative, watch
 * time).
 * This class holds the stand-in's settings and what it was asked; it is not part of the real SDK.
 */
package com.inmobi.sdk;

import android.os.Handler;
import android.os.Looper;

public final class InMobiStandIn {
    // -- settings --
    public static boolean fill = true;
    /** The bid (CPM, USD) of a loaded ad. */
    public static double bid = 2.5;
    public static String creativeId = "im_creative";
    /** How long a shown full-screen ad stays open, as a player watches it (main-looper time). */
    public static long showDurationMs = 6000;
    /** When 0 or more, the player skips a shown ad: it is dismissed after this long, without its reward. */
    public static long skipAfterMs = -1;

    // -- what the SDK was asked --
    public static int loadCount = 0;
    public static int showCount = 0;

    private InMobiStandIn() {}

    public static void reset() {
        fill = true;
        bid = 2.5;
        creativeId = "im_creative";
        showDurationMs = 6000;
        skipAfterMs = -1;
        loadCount = 0;
        showCount = 0;
        InMobiSdk.initialized = false;
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void postDelayed(Runnable r, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }
}
