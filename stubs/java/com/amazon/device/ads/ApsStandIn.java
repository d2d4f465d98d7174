/*
 * Stand-in for the Amazon APS SDK: only the members this project calls; a bid request answers
 * from its slot ids and from ApsStandIn (registered app key, failing slot ids).
 * This class holds the stand-in's settings; it is not part of the real SDK.
 */
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class ApsStandIn {
    /** Bid requests for these slot ids fail. */
    public static final Set<String> failingSlotIds = new HashSet<>();
    public static int requestCount = 0;

    private ApsStandIn() {}

    public static void reset() {
        failingSlotIds.clear();
        requestCount = 0;
        AdRegistration.reset();
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
