/*
 * Stand-in for the Chartboost SDK: only the members this project calls; ads answer from the
 * locations they are given and from ChartboostStandIn (fill, reward).
 * A banner is a view (kept by the stand-in, not drawn): show displays the cached banner.
 */
package com.chartboost.sdk.ads;

import android.content.Context;

import com.chartboost.sdk.callbacks.BannerCallback;

public class Banner extends StandInChartboostAd {
    public enum BannerSize { STANDARD, MEDIUM, LEADERBOARD }

    private final BannerSize size;

    public Banner(Context context, String location, BannerSize size, BannerCallback callback) {
        super(location, callback);
        this.size = size;
    }

    public void detach() {
        clearCache();
        detachCallback();
    }
}
