/*
 * Stand-in for the BidMachine SDK: only the members this project calls; ads answer from the
 * requests they are given (price floor) and from BidMachineStandIn (fill, price, creative).
 */
package io.bidmachine.rewarded;

import io.bidmachine.utils.BMError;

public interface RewardedListener {
    void onAdLoaded(RewardedAd ad);
    void onAdLoadFailed(RewardedAd ad, BMError error);
    void onAdImpression(RewardedAd ad);
    void onAdShowFailed(RewardedAd ad, BMError error);
    void onAdExpired(RewardedAd ad);
    void onAdClosed(RewardedAd ad, boolean finished);
    void onAdClicked(RewardedAd ad);
    void onAdRewarded(RewardedAd ad);
}
