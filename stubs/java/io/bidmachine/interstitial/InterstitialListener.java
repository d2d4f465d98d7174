/*
 * Stand-in for the BidMachine SDK: only the members this project calls; ads answer from the
 * requests they are given (price floor) and from BidMachineStandIn (fill, price, creative).
 */
package io.bidmachine.interstitial;

import io.bidmachine.utils.BMError;

public interface InterstitialListener {
    void onAdLoaded(InterstitialAd ad);
    void onAdLoadFailed(InterstitialAd ad, BMError error);
    void onAdImpression(InterstitialAd ad);
    void onAdShowFailed(InterstitialAd ad, BMError error);
    void onAdExpired(InterstitialAd ad);
    void onAdClosed(InterstitialAd ad, boolean finished);
    void onAdClicked(InterstitialAd ad);
}
