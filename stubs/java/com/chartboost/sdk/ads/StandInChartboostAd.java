/*
 * Stand-in for the Chartboost SDK: only the members this project calls; ads answer from the
 * locations they are given and from ChartboostStandIn (fill).
 * Shared ad behaviour (not a class of the real SDK): cache fills when the SDK is started and fill
 * is on; show of a cached ad gives requested to show, shown and impression, then the reward for a
 * rewarded ad and dismiss (a banner stays); show of an ad that is not cached gives shown with
 * NO_CACHED_AD.
 */
package com.chartboost.sdk.ads;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostStandIn;
import com.chartboost.sdk.callbacks.AdCallback;
import com.chartboost.sdk.callbacks.DismissibleAdCallback;
import com.chartboost.sdk.callbacks.RewardedCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.RewardEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

public abstract class StandInChartboostAd {
    private static int adCounter = 0;

    private final String location;
    private AdCallback callback;
    private String adID = null;

    protected StandInChartboostAd(String location, AdCallback callback) {
        this.location = location;
        this.callback = callback;
    }

    public void cache() {
        ChartboostStandIn.cachedLocations.add(location);
        final boolean started = Chartboost.isSdkStarted();
        final boolean fills = started && ChartboostStandIn.fill;
        ChartboostStandIn.post(() -> {
            if (callback == null) return;
            if (fills) {
                adID = location + "_" + (++adCounter);
                callback.onAdLoaded(new CacheEvent(adID), null);
            } else {
                callback.onAdLoaded(new CacheEvent(null), new CacheError(started ? CacheError.Code.NO_AD_FOUND : CacheError.Code.SESSION_NOT_STARTED));
            }
        });
    }

    public void show() {
        ChartboostStandIn.showCount++;
        final String shownID = adID;
        if (!(this instanceof Banner.Ad)) adID = null;
        ChartboostStandIn.post(() -> {
            AdCallback cb = callback;
            if (cb == null) return;
            ShowEvent showEvent = new ShowEvent(shownID);
            cb.onAdRequestedToShow(showEvent);
            if (shownID == null) {
                cb.onAdShown(showEvent, new ShowError(ShowError.Code.NO_CACHED_AD));
                return;
            }
            cb.onAdShown(showEvent, null);
            cb.onImpressionRecorded(new ImpressionEvent(shownID));
            if (this instanceof Rewarded) ((RewardedCallback) cb).onRewardEarned(new RewardEvent(shownID));
            if (!(this instanceof Banner.Ad)) ((DismissibleAdCallback) cb).onAdDismiss(new DismissEvent(shownID));
        });
    }

    public void clearCache() {
        adID = null;
    }

    protected void detachCallback() {
        callback = null;
    }
}
