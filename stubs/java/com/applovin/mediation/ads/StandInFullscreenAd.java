/*
 * Stand-in for the AppLovin MAX SDK: only the members this project calls; ads answer from
 * the ad unit ids they are given and from AppLovinStandIn (fill, failures, revenue, network).
 * Shared load/show behaviour of the full-screen ad stand-ins (not a class of the real SDK):
 * a load ends in onAdLoaded or onAdLoadFailed; a show of a ready ad gives displayed, revenue,
 * creative id, then, after the ad has been open for AppLovinStandIn.showDurationMs, hidden; a show
 * of an ad that is not ready gives onAdDisplayFailed.
 */
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.sdk.AppLovinStandIn;

import java.util.HashMap;
import java.util.Map;

public abstract class StandInFullscreenAd {
    protected final String adUnitId;
    private final MaxAdFormat format;
    protected MaxAdListener adListener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdReviewListener reviewListener;
    private MaxAdRequestListener requestListener;
    private boolean ready;
    private boolean destroyed;
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Map<String, Object> localExtraParameters = new HashMap<>();

    StandInFullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public String getAdUnitId() { return adUnitId; }

    public void setRevenueListener(MaxAdRevenueListener listener) { revenueListener = listener; }
    public void setAdReviewListener(MaxAdReviewListener listener) { reviewListener = listener; }
    public void setRequestListener(MaxAdRequestListener listener) { requestListener = listener; }

    public void setExtraParameter(String key, String value) { extraParameters.put(key, value); }
    public String getExtraParameter(String key) { return extraParameters.get(key); }
    public void setLocalExtraParameter(String key, Object value) { localExtraParameters.put(key, value); }

    public boolean isReady() { return ready && !destroyed; }

    public void loadAd() {
        if (destroyed) return;
        AppLovinStandIn.post(() -> {
            if (destroyed) return;
            if (requestListener != null) requestListener.onAdRequestStarted(adUnitId);
            if (AppLovinStandIn.fills(adUnitId)) {
                ready = true;
                if (adListener != null) adListener.onAdLoaded(AppLovinStandIn.ad(adUnitId, format, null));
            } else {
                ready = false;
                if (adListener != null) adListener.onAdLoadFailed(adUnitId, AppLovinStandIn.error(204, "No Fill"));
            }
        });
    }

    public void showAd(String placement) {
        final MaxAd ad = AppLovinStandIn.ad(adUnitId, format, placement);
        if (!isReady()) {
            AppLovinStandIn.post(() -> {
                if (adListener != null) adListener.onAdDisplayFailed(ad, AppLovinStandIn.error(-23, "Ad is not ready"));
            });
            return;
        }
        ready = false;
        AppLovinStandIn.post(() -> {
            if (adListener != null) adListener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            if (reviewListener != null) reviewListener.onCreativeIdGenerated(ad.getAdReviewCreativeId(), ad);
            AppLovinStandIn.postDelayed(() -> {
                onWatched(ad);
                if (adListener != null) adListener.onAdHidden(ad);
            }, openTimeMs());
        });
    }

    /** How long a shown ad stays open before it is hidden. */
    protected long openTimeMs() { return AppLovinStandIn.showDurationMs; }

    /** Runs when the ad closes, just before hidden. */
    protected void onWatched(MaxAd ad) {}

    public void destroy() {
        destroyed = true;
        ready = false;
    }
}
