/*
 * Stand-in for the Vungle (Liftoff Monetize) SDK: only the members this project calls; ads answer
 * from the placements they are given and from VungleStandIn (fill).
 */
package com.vungle.ads;

public interface BaseAdListener {
    void onAdLoaded(BaseAd baseAd);
    void onAdStart(BaseAd baseAd);
    void onAdImpression(BaseAd baseAd);
    void onAdEnd(BaseAd baseAd);
    void onAdClicked(BaseAd baseAd);
    void onAdLeftApplication(BaseAd baseAd);
    void onAdFailedToLoad(BaseAd baseAd, VungleError adError);
    void onAdFailedToPlay(BaseAd baseAd, VungleError adError);
}
