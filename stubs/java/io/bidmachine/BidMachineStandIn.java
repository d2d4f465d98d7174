/*
 * Stand-in for the BidMachine SDK: only the members this project calls; ads answer from the
 * requests they are given (price floor) and from BidMachineStandIn (fill, price, creative,
 * watch time).
 * This class holds the stand-in's settings and what it was asked; it is not part of the real SDK.
 */
package io.bidmachine;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class BidMachineStandIn {
    // -- settings --
    /** When false every load fails with "No fill". */
    public static boolean fill = true;
    /** The bid (CPM, USD) of a loaded ad; a request whose price floor is above it gets no fill. */
    public static double price = 3.0;
    public static String creativeId = "bm_creative";
    /** How long a shown full-screen ad stays open, as a player watches it (main-looper time). */
    public static long showDurationMs = 6000;
    /** When 0 or more, the player skips a rewarded ad: it closes after this long, without its reward. */
    public static long skipAfterMs = -1;

    // -- what the SDK was asked --
    public static int loadCount = 0;
    public static final List<String> loadedPlacements = new ArrayList<>();
    public static int showCount = 0;
    public static int winCount = 0;
    public static final List<String> lossNotifications = new ArrayList<>();

    private BidMachineStandIn() {}

    public static void reset() {
        fill = true;
        price = 3.0;
        creativeId = "bm_creative";
        showDurationMs = 6000;
        skipAfterMs = -1;
        loadCount = 0;
        loadedPlacements.clear();
        showCount = 0;
        winCount = 0;
        lossNotifications.clear();
        BidMachine.initialized = false;
    }

    /** Counts a load of the request and keeps its placement; whether it fills (SDK started, fill on, floor reached). */
    public static boolean load(StandInRequest request) {
        loadCount++;
        loadedPlacements.add(request == null ? null : request.getPlacementId());
        return BidMachine.initialized && fill && price >= (request == null ? 0.0 : request.getPriceFloor());
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void postDelayed(Runnable r, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }
}
