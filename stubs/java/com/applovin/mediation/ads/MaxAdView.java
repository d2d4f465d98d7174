/*
 * Stand-in for the AppLovin MAX SDK: only the members this project calls; ads answer from
 * the ad unit ids they are given and from AppLovinStandIn (fill, failures, revenue, network).
 * A load gives onAdLoaded followed by the revenue and creative-id callbacks, or onAdLoadFailed;
 * the view is built with the context last handed to AppLovinSdk.getInstance.
 */
package com.applovin.mediation.ads;

import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinStandIn;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends View {
    private final String adUnitId;
    private String placement;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdReviewListener reviewListener;
    private MaxAdRequestListener requestListener;
    private boolean autoRefresh = true;
    private boolean destroyed;
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Map<String, Object> localExtraParameters = new HashMap<>();

    /**
     * This stub ignores the configuration, so no adaptive banner sizing takes effect, unlike the
     * real SDK, which applies the configured adaptive type.
     */
    public MaxAdView(String adUnitId, MaxAdViewConfiguration configuration) {
        super(AppLovinSdk.getContext());
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() { return adUnitId; }
    public void setPlacement(String placement) { this.placement = placement; }
    public String getPlacement() { return placement; }

    public void setExtraParameter(String key, String value) { extraParameters.put(key, value); }
    public String getExtraParameter(String key) { return extraParameters.get(key); }
    public void setLocalExtraParameter(String key, Object value) { localExtraParameters.put(key, value); }

    public void setListener(MaxAdViewAdListener listener) { this.listener = listener; }
    public void setRevenueListener(MaxAdRevenueListener listener) { revenueListener = listener; }
    public void setAdReviewListener(MaxAdReviewListener listener) { reviewListener = listener; }
    public void setRequestListener(MaxAdRequestListener listener) { requestListener = listener; }

    /**
     * Auto-refresh is only a flag in this stub: a loaded banner is never reloaded on its own,
     * unlike the real SDK, which refreshes it on a timer while auto-refresh is on.
     */
    public void startAutoRefresh() { autoRefresh = true; }
    public void stopAutoRefresh() { autoRefresh = false; }
    public boolean isAutoRefreshing() { return autoRefresh; }

    public void loadAd() {
        AppLovinStandIn.post(() -> {
            if (destroyed) return;
            if (requestListener != null) requestListener.onAdRequestStarted(adUnitId);
            if (AppLovinStandIn.fills(adUnitId)) {
                MaxAd ad = AppLovinStandIn.ad(adUnitId, MaxAdFormat.BANNER, placement);
                if (listener != null) listener.onAdLoaded(ad);
                if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
                if (reviewListener != null) reviewListener.onCreativeIdGenerated(ad.getAdReviewCreativeId(), ad);
            } else if (listener != null) {
                listener.onAdLoadFailed(adUnitId, AppLovinStandIn.error(204, "No Fill"));
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
