/*
 * Stand-in for the AppLovin MAX SDK: only the members this project calls; ads answer from
 * the ad unit ids they are given and from AppLovinStandIn (fill, failures, revenue, network,
 * watch time). This class holds the stand-in's settings and what it was asked; it is not part of the real SDK.
 */
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public final class AppLovinStandIn {
    // -- settings --
    /** Share of loads that fill (0..1); a load of an ad unit id in failingAdUnitIds always fails. */
    public static double fillRate = 1.0;
    public static final Set<String> failingAdUnitIds = new HashSet<>();
    /** Revenue in USD reported for each impression. */
    public static double revenue = 0.002;
    public static String networkName = "AppLovin";
    public static String waterfallName = "Default Waterfall";
    public static int rewardAmount = 1;
    /** How long a shown full-screen ad stays open, as a player watches it (main-looper time). */
    public static long showDurationMs = 6000;
    /** When 0 or more, the player skips a rewarded ad: it closes after this long, without its reward. */
    public static long skipAfterMs = -1;
    public static long seed = 1L;

    // -- what the SDK was asked --
    public static int mediationDebuggerShownCount = 0;
    public static int initializeCount = 0;
    public static int loadCount = 0;

    private static Random random = new Random(seed);

    private AppLovinStandIn() {}

    public static void reset() {
        fillRate = 1.0;
        failingAdUnitIds.clear();
        revenue = 0.002;
        networkName = "AppLovin";
        waterfallName = "Default Waterfall";
        rewardAmount = 1;
        showDurationMs = 6000;
        skipAfterMs = -1;
        mediationDebuggerShownCount = 0;
        initializeCount = 0;
        loadCount = 0;
        random = new Random(seed);
        AppLovinPrivacySettings.setHasUserConsent(false);
        AppLovinPrivacySettings.setDoNotSell(false);
        AppLovinSdk.resetInstance();
    }

    /** Decides whether a load of this ad unit fills. */
    public static boolean fills(String adUnitId) {
        loadCount++;
        if (adUnitId == null || adUnitId.isEmpty() || failingAdUnitIds.contains(adUnitId)) return false;
        return fillRate >= 1.0 || random.nextDouble() < fillRate;
    }

    /** SDK callbacks arrive later on the main thread, as with the real SDK. */
    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void postDelayed(Runnable r, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }

    public static MaxAd ad(String adUnitId, MaxAdFormat format, String placement) {
        return new Ad(adUnitId, format, placement, revenue, networkName);
    }

    public static MaxError error(int code, String message) {
        return new Error(code, message);
    }

    public static MaxReward reward() {
        return new Reward(rewardAmount);
    }

    static final class Waterfall implements MaxAdWaterfallInfo {
        private final String name;
        Waterfall(String name) { this.name = name; }
        @Override public String getName() { return name; }
    }

    static final class Ad implements MaxAd {
        private final String adUnitId;
        private final MaxAdFormat format;
        private final String placement;
        private final double revenue;
        private final String network;
        private final MaxAdWaterfallInfo waterfall = new Waterfall(waterfallName);

        Ad(String adUnitId, MaxAdFormat format, String placement, double revenue, String network) {
            this.adUnitId = adUnitId;
            this.format = format;
            this.placement = placement;
            this.revenue = revenue;
            this.network = network;
        }

        @Override public String getPlacement() { return placement; }
        @Override public String getAdUnitId() { return adUnitId; }
        @Override public MaxAdFormat getFormat() { return format; }
        @Override public String getNetworkName() { return network; }
        @Override public String getNetworkPlacement() { return adUnitId; }
        @Override public MaxAdWaterfallInfo getWaterfall() { return waterfall; }
        @Override public String getAdValue(String key) { return "encrypted_cpm".equals(key) ? Double.toString(revenue * 1000) : null; }
        @Override public String getAdReviewCreativeId() { return "creative_" + adUnitId; }
        @Override public double getRevenue() { return revenue; }
    }

    static final class Error implements MaxError {
        private final int code;
        private final String message;
        private final MaxAdWaterfallInfo waterfall = new Waterfall(waterfallName);
        Error(int code, String message) { this.code = code; this.message = message; }
        @Override public int getCode() { return code; }
        @Override public String getMessage() { return message; }
        @Override public MaxAdWaterfallInfo getWaterfall() { return waterfall; }
    }

    static final class Reward implements MaxReward {
        private final int amount;
        Reward(int amount) { this.amount = amount; }
        @Override public String getLabel() { return "reward"; }
        @Override public int getAmount() { return amount; }
    }
}
