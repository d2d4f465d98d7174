/*
 * Stand-in for the Chartboost SDK: only the members this project calls; ads answer from the
 * locations they are given and from ChartboostStandIn (fill).
 */
package com.chartboost.sdk.ads;

import com.chartboost.sdk.callbacks.RewardedCallback;

public class Rewarded extends StandInChartboostAd {
    public Rewarded(String location, RewardedCallback callback) {
        super(location, callback);
    }
}
