/*
 * Stand-in for the Google Mobile Ads SDK: only the members this project calls; ads answer from
 * the ad unit ids and requests they are given and from GmaStandIn (fill, eCPM, network, reward).
 * A load ends in onAdLoaded or onAdFailedToLoad; a loaded banner records its impression (and paid
 * event) once it is attached to a window, visible and not paused.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean loaded = false;
    private boolean loading = false;
    private boolean impressionRecorded = false;
    private boolean paused = false;
    private boolean destroyed = false;

    public AdView(Context context) {
        super(context);
    }

    /**
     * The ad unit id can be set more than once in this stub, unlike the Google Mobile Ads AdView,
     * which throws IllegalStateException when it is set a second time.
     */
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public String getAdUnitId() { return adUnitId; }
    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
    public AdSize getAdSize() { return adSize; }
    public void setAdListener(AdListener adListener) { this.adListener = adListener; }
    public AdListener getAdListener() { return adListener; }
    public void setOnPaidEventListener(OnPaidEventListener listener) { this.onPaidEventListener = listener; }
    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }
    public ResponseInfo getResponseInfo() { return responseInfo; }
    public boolean isLoading() { return loading; }

    /**
     * This stub does not check that the ad unit id and ad size are set, unlike the Google Mobile
     * Ads AdView, which throws IllegalStateException when loadAd is called without them.
     */
    public void loadAd(AdRequest adRequest) {
        if (destroyed) return;
        final boolean fills = GmaStandIn.fills(adUnitId, adRequest);
        loading = true;
        GmaStandIn.post(() -> {
            loading = false;
            if (destroyed) return;
            if (fills) {
                responseInfo = GmaStandIn.responseInfo();
                loaded = true;
                impressionRecorded = false;
                if (adListener != null) adListener.onAdLoaded();
                checkImpression();
            } else if (adListener != null) {
                adListener.onAdFailedToLoad(GmaStandIn.noFill());
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        GmaStandIn.post(this::checkImpression);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) GmaStandIn.post(this::checkImpression);
    }

    private void checkImpression() {
        if (!loaded || impressionRecorded || paused || destroyed || getVisibility() != VISIBLE || !isAttachedToWindow()) return;
        impressionRecorded = true;
        if (adListener != null) adListener.onAdImpression();
        if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(GmaStandIn.adValue());
    }

    public void pause() { paused = true; }

    public void resume() {
        paused = false;
        GmaStandIn.post(this::checkImpression);
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
        onPaidEventListener = null;
    }
}
