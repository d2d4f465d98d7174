/*
 * Stand-in for the Vungle (Liftoff Monetize) SDK: only the members this project calls; ads answer
 * from the placements they are given and from VungleStandIn (fill).
 */
package com.vungle.ads;

public interface RewardedAdListener extends BaseAdListener {
    void onAdRewarded(BaseAd baseAd);
}
