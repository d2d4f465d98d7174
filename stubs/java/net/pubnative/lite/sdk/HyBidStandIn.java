/*
 * Stand-in for the Verve HyBid SDK: only the members this project calls; ads answer from the zone
 * ids they are given and from HyBidStandIn (fill).
 * This class holds the stand-in's settings and what it was asked; it is not part of the real SDK.
 * Shared full-screen behaviour: a load fills when the SDK is initialized and fill is on.
 */
package net.pubnative.lite.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class HyBidStandIn {
    // -- settings --
    /** When false every load fails with "No fill". */
    public static boolean fill = true;

    // -- what the SDK was asked --
    public static final List<String> loadedZones = new ArrayList<>();
    public static int showCount = 0;

    private HyBidStandIn() {}

    /** Whether a load of this zone fills; null when it does, else the load error. */
    public static Throwable loadError(String zoneId) {
        loadedZones.add(zoneId);
        if (!HyBid.isInitialized()) return new Exception("HyBid SDK has not been initialized");
        return fill ? null : new Exception("No fill");
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
