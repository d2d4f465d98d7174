/*
 * Stand-in for the Google Mobile Ads SDK: only the members this project calls; ads answer from
 * the ad unit ids and requests they are given and from GmaStandIn (fill, eCPM, network, reward,
 * watch time).
 * This class holds the stand-in's settings and what it was asked; it is not part of the real SDK.
 */
package com.google.android.gms.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.HashSet;
import java.util.Set;

public final class GmaStandIn {
    // -- settings --
    /** When false every load fails with "No fill". A load of an id in failingAdUnitIds always fails. */
    public static boolean fill = true;
    public static final Set<String> failingAdUnitIds = new HashSet<>();
    /** Price of an impression per thousand (USD); a request whose "cpm_floor" extra is above it gets no fill. */
    public static double ecpm = 2.0;
    public static String adapterClassName = "com.google.ads.mediation.admob.AdMobAdapter";
    /** The ad source instance (placement) that serves the ad. */
    public static String adSourceInstanceId = "instance_1";
    public static int rewardAmount = 1;
    public static String rewardType = "coins";
    /** How long a shown full-screen ad stays open, as a player watches it (main-looper time). */
    public static long showDurationMs = 6000;
    /** When 0 or more, the player skips a rewarded ad: it closes after this long, without its reward. */
    public static long skipAfterMs = -1;

    // -- what the SDK was asked --
    public static int initializeCount = 0;
    public static int loadCount = 0;
    public static int showCount = 0;
    public static int adInspectorCount = 0;

    private static int responseCounter = 0;

    private GmaStandIn() {}

    public static void reset() {
        fill = true;
        failingAdUnitIds.clear();
        ecpm = 2.0;
        adapterClassName = "com.google.ads.mediation.admob.AdMobAdapter";
        adSourceInstanceId = "instance_1";
        rewardAmount = 1;
        rewardType = "coins";
        showDurationMs = 6000;
        skipAfterMs = -1;
        initializeCount = 0;
        loadCount = 0;
        showCount = 0;
        adInspectorCount = 0;
        MobileAds.initialized = false;
        com.google.android.gms.ads.interstitial.InterstitialAdPreloader.destroyAll();
    }

    /** Whether a load of adUnitId with this request fills. */
    public static boolean fills(String adUnitId, AdRequest request) {
        loadCount++;
        if (!fill || adUnitId == null || adUnitId.isEmpty() || failingAdUnitIds.contains(adUnitId)) return false;
        Bundle extras = request == null ? null : request.getNetworkExtrasBundle(AdMobAdapter.class);
        if (extras != null && extras.getString("cpm_floor") != null) {
            try {
                if (Double.parseDouble(extras.getString("cpm_floor")) > ecpm) return false;
            } catch (NumberFormatException ignored) {
            }
        }
        return true;
    }

    public static LoadAdError noFill() {
        return new LoadAdError(3, "No fill.", "com.google.android.gms.ads");
    }

    public static ResponseInfo responseInfo() {
        return new ResponseInfo("response_" + (++responseCounter), adapterClassName, adSourceInstanceId);
    }

    public static AdValue adValue() {
        return new AdValue((long) (ecpm / 1000 * 1_000_000), "USD", AdValue.PrecisionType.ESTIMATED);
    }

    /** SDK callbacks arrive later on the main thread, as with the real SDK. */
    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void postDelayed(Runnable r, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }
}
