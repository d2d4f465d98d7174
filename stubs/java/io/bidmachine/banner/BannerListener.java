/*
 * Stand-in for the BidMachine SDK: only the members this project calls; ads answer from the
 * requests they are given (price floor) and from BidMachineStandIn (fill, price, creative).
 */
package io.bidmachine.banner;

import io.bidmachine.utils.BMError;

public interface BannerListener {
    void onAdLoaded(BannerView ad);
    void onAdLoadFailed(BannerView ad, BMError error);
    void onAdImpression(BannerView ad);
    void onAdClicked(BannerView ad);
    void onAdExpired(BannerView ad);
}
