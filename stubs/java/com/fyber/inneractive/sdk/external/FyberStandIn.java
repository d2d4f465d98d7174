/*
 * Stand-in for the DT Exchange (Fyber Marketplace) SDK: only the members this project calls; ad
 * spots answer from the spot ids they are given and from FyberStandIn (fill).
 * This class holds the stand-in's settings and what it was asked; it is not part of the real SDK.
 */
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class FyberStandIn {
    // -- settings --
    /** When false every ad request fails with NO_FILL. */
    public static boolean fill = true;

    // -- what the SDK was asked --
    public static final List<String> requestedSpots = new ArrayList<>();
    public static int showCount = 0;

    private FyberStandIn() {}

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
