/*
 * Stand-in for the Chartboost SDK: only the members this project calls; ads answer from the
 * locations they are given and from ChartboostStandIn (fill).
 * A banner is a view (not drawn) over its cached ad: show displays the cached banner.
 */
package com.chartboost.sdk.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.chartboost.sdk.callbacks.BannerCallback;

public class Banner extends FrameLayout {
    public enum BannerSize { STANDARD, MEDIUM, LEADERBOARD }

    /** Stand-in only: the banner's ad, which stays after it is shown. */
    static final class Ad extends StandInChartboostAd {
        Ad(String location, BannerCallback callback) {
            super(location, callback);
        }
    }

    private final Ad ad;

    public Banner(Context context, String location, BannerSize size, BannerCallback callback) {
        super(context);
        ad = new Ad(location, callback);
    }

    public void cache() {
        ad.cache();
    }

    public void show() {
        ad.show();
    }

    public void detach() {
        ad.clearCache();
        ad.detachCallback();
    }
}
