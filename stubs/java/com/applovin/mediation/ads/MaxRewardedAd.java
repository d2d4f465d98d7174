/*
 * Stand-in for the AppLovin MAX SDK: only the members this project calls; ads answer from
 * the ad unit ids they are given and from AppLovinStandIn (fill, failures, revenue, network).
 * A shown rewarded ad gives onUserRewarded before onAdHidden, unless the player skips it
 * (AppLovinStandIn.skipAfterMs): then it closes that early, without its reward.
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinStandIn;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends StandInFullscreenAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.REWARDED);
    }

    /** One object per ad unit id. */
    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            instances.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) { adListener = listener; }

    @Override
    public void destroy() {
        super.destroy();
        synchronized (MaxRewardedAd.class) { instances.remove(adUnitId); }
    }

    @Override
    protected long openTimeMs() {
        return AppLovinStandIn.skipAfterMs >= 0 ? AppLovinStandIn.skipAfterMs : super.openTimeMs();
    }

    @Override
    protected void onWatched(MaxAd ad) {
        if (AppLovinStandIn.skipAfterMs < 0 && adListener instanceof MaxRewardedAdListener) {
            ((MaxRewardedAdListener) adListener).onUserRewarded(ad, AppLovinStandIn.reward());
        }
    }
}
