/*
 * Stand-in for the Chartboost SDK: only the members this project calls; ads answer from the
 * locations they are given and from ChartboostStandIn (fill).
 */
package com.chartboost.sdk.ads;

import com.chartboost.sdk.callbacks.InterstitialCallback;

public class Interstitial extends StandInChartboostAd {
    public Interstitial(String location, InterstitialCallback callback) {
        super(location, callback);
    }
}
