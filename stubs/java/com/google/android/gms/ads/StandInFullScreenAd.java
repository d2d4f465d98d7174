/*
 * Stand-in for the Google Mobile Ads SDK: only the members this project calls; ads answer from
 * the ad unit ids and requests they are given and from GmaStandIn (fill, eCPM, network, reward).
 * Shared show behaviour of the full-screen ad stand-ins (not a class of the real SDK): a show
 * gives showed, impression and paid event, then after GmaStandIn.showDurationMs the reward for a
 * rewarded ad and dismissed (a rewarded ad that the player skips, GmaStandIn.skipAfterMs, is
 * dismissed that early, without its reward); a second show of the same ad fails.
 */
package com.google.android.gms.ads;

import android.app.Activity;

public abstract class StandInFullScreenAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo = GmaStandIn.responseInfo();
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown = false;

    protected StandInFullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() { return adUnitId; }
    public ResponseInfo getResponseInfo() { return responseInfo; }
    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }
    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.fullScreenContentCallback = callback; }
    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }
    public void setOnPaidEventListener(OnPaidEventListener listener) { this.onPaidEventListener = listener; }

    protected void showFullScreen(Activity activity, Runnable reward) {
        GmaStandIn.showCount++;
        final boolean alreadyShown = shown;
        shown = true;
        GmaStandIn.post(() -> {
            FullScreenContentCallback cb = fullScreenContentCallback;
            if (alreadyShown || activity == null) {
                if (cb != null) cb.onAdFailedToShowFullScreenContent(new AdError(1, alreadyShown ? "The ad has already been shown." : "No activity", "com.google.android.gms.ads"));
                return;
            }
            if (cb != null) cb.onAdShowedFullScreenContent();
            if (cb != null) cb.onAdImpression();
            if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(GmaStandIn.adValue());
            final boolean skipped = reward != null && GmaStandIn.skipAfterMs >= 0;
            GmaStandIn.postDelayed(() -> {
                if (reward != null && !skipped) reward.run();
                FullScreenContentCallback after = fullScreenContentCallback;
                if (after != null) after.onAdDismissedFullScreenContent();
            }, skipped ? GmaStandIn.skipAfterMs : GmaStandIn.showDurationMs);
        });
    }
}
