/*
 * Stand-in for the Google Mobile Ads SDK: only the members this project calls; ads answer from
 * the ad unit ids and requests they are given and from GmaStandIn (fill, eCPM, network, reward).
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.GmaStandIn;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInFullScreenAd;

public class RewardedAd extends StandInFullScreenAd {
    RewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
        final boolean fills = GmaStandIn.fills(adUnitId, adRequest);
        GmaStandIn.post(() -> {
            if (fills) callback.onAdLoaded(new RewardedAd(adUnitId));
            else callback.onAdFailedToLoad(GmaStandIn.noFill());
        });
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        final int amount = GmaStandIn.rewardAmount;
        final String type = GmaStandIn.rewardType;
        showFullScreen(activity, () -> {
            if (listener != null) listener.onUserEarnedReward(new RewardItem() {
                @Override public int getAmount() { return amount; }
                @Override public String getType() { return type; }
            });
        });
    }
}
