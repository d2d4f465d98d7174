/*
 * Stand-in for the Google Mobile Ads SDK: only the members this project calls; ads answer from
 * the ad unit ids and requests they are given and from GmaStandIn (fill, eCPM, network, reward).
 */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(RewardedAd rewardedAd) {}
    public void onAdFailedToLoad(LoadAdError loadAdError) {}
}
