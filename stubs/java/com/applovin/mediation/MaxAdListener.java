/*
 * Stand-in for the AppLovin MAX SDK: only the members this project calls; ads answer from
 * the ad unit ids they are given and from AppLovinStandIn (fill, failures, revenue, network).
 */
package com.applovin.mediation;

public interface MaxAdListener {
    void onAdLoaded(MaxAd ad);
    void onAdDisplayed(MaxAd ad);
    void onAdHidden(MaxAd ad);
    void onAdClicked(MaxAd ad);
    void onAdLoadFailed(String adUnitId, MaxError error);
    void onAdDisplayFailed(MaxAd ad, MaxError error);
}
