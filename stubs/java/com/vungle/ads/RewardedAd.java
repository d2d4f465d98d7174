/*
 * Stand-in for the Vungle (Liftoff Monetize) SDK: only the members this project calls; ads answer
 * from the placements they are given and from VungleStandIn (fill).
 */
package com.vungle.ads;

import android.content.Context;

public class RewardedAd extends BaseAd {
    public RewardedAd(Context context, String placementId, AdConfig adConfig) {
        super(context, placementId, adConfig);
    }

    public void play(Context context) {
        playAd(true);
    }
}
