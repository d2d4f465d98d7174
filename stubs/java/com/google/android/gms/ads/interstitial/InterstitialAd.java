/*
 * Stand-in for the Google Mobile Ads SDK: only the members this project calls; ads answer from
 * the ad unit ids and requests they are given and from GmaStandIn (fill, eCPM, network, reward).
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.GmaStandIn;
import com.google.android.gms.ads.StandInFullScreenAd;

public class InterstitialAd extends StandInFullScreenAd {
    InterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        final boolean fills = GmaStandIn.fills(adUnitId, adRequest);
        GmaStandIn.post(() -> {
            if (fills) callback.onAdLoaded(new InterstitialAd(adUnitId));
            else callback.onAdFailedToLoad(GmaStandIn.noFill());
        });
    }

    public void show(Activity activity) {
        showFullScreen(activity, null);
    }
}
