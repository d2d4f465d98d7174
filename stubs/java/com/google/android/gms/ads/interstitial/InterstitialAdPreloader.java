/*
 * Stand-in for the Google Mobile Ads SDK: only the members this project calls; ads answer from
 * the ad unit ids and requests they are given and from GmaStandIn (fill, eCPM, network, reward).
 * The preloader keeps up to bufferSize loaded ads per preload id and loads a new one each time an
 * ad is polled.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.GmaStandIn;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public final class InterstitialAdPreloader {
    private static final class Preload {
        final PreloadConfiguration configuration;
        final PreloadCallbackV2 callback;
        final ArrayDeque<InterstitialAd> ads = new ArrayDeque<>();

        Preload(PreloadConfiguration configuration, PreloadCallbackV2 callback) {
            this.configuration = configuration;
            this.callback = callback;
        }
    }

    private static final Map<String, Preload> preloads = new HashMap<>();

    private InterstitialAdPreloader() {}

    public static boolean start(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        Preload preload = new Preload(configuration, callback);
        preloads.put(preloadId, preload);
        for (int i = 0; i < configuration.getBufferSize(); i++) loadOne(preloadId, preload);
        return true;
    }

    private static void loadOne(String preloadId, Preload preload) {
        final String adUnitId = preload.configuration.getAdUnitId();
        final boolean fills = GmaStandIn.fills(adUnitId, preload.configuration.getAdRequest());
        GmaStandIn.post(() -> {
            if (preloads.get(preloadId) != preload) return;
            if (fills) {
                InterstitialAd ad = new InterstitialAd(adUnitId);
                preload.ads.add(ad);
                if (preload.callback != null) preload.callback.onAdPreloaded(preloadId, ad.getResponseInfo());
            } else if (preload.callback != null) {
                preload.callback.onAdFailedToPreload(preloadId, GmaStandIn.noFill());
            }
        });
    }

    public static boolean isAdAvailable(String preloadId) {
        Preload preload = preloads.get(preloadId);
        return preload != null && !preload.ads.isEmpty();
    }

    public static int getNumAdsAvailable(String preloadId) {
        Preload preload = preloads.get(preloadId);
        return preload == null ? 0 : preload.ads.size();
    }

    public static InterstitialAd pollAd(String preloadId) {
        Preload preload = preloads.get(preloadId);
        if (preload == null) return null;
        InterstitialAd ad = preload.ads.poll();
        if (ad == null) return null;
        if (preload.ads.isEmpty() && preload.callback != null) {
            GmaStandIn.post(() -> preload.callback.onAdsExhausted(preloadId));
        }
        loadOne(preloadId, preload);
        return ad;
    }

    public static void destroy(String preloadId) {
        preloads.remove(preloadId);
    }

    /** Stand-in only: forgets every preload. */
    public static void destroyAll() {
        preloads.clear();
    }
}
