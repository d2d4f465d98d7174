/*
 * Stand-in for the Vungle (Liftoff Monetize) SDK: only the members this project calls; ads answer
 * from the placements they are given and from VungleStandIn (fill).
 * This class holds the stand-in's settings and what it was asked; it is not part of the real SDK.
 */
package com.vungle.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class VungleStandIn {
    // -- settings --
    /** When false every load fails with "No fill". */
    public static boolean fill = true;

    // -- what the SDK was asked --
    public static final List<String> loadedPlacements = new ArrayList<>();
    public static int showCount = 0;

    private VungleStandIn() {}

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
