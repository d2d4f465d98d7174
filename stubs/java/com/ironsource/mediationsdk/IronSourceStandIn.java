/*
 * Stand-in for the ironSource SDK (demand-only instances): only the members this project calls;
 * instances answer from their ids and from IronSourceStandIn (fill).
 * This class holds the stand-in's settings and what it was asked; it is not part of the real SDK.
 */
package com.ironsource.mediationsdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class IronSourceStandIn {
    // -- settings --
    /** When false every load fails with "No fill" (code 509). */
    public static boolean fill = true;

    // -- what the SDK was asked --
    public static final List<String> loadedInstances = new ArrayList<>();
    public static int showCount = 0;

    private IronSourceStandIn() {}

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
