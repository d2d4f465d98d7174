/*
 * Stand-in for the BidMachine SDK: only the members this project calls; ads answer from the
 * requests they are given (price floor) and from BidMachineStandIn (fill, price, creative).
 */
package io.bidmachine.rewarded;

import android.content.Context;

import io.bidmachine.StandInFullscreenAd;
import io.bidmachine.utils.BMError;

public class RewardedAd extends StandInFullscreenAd {
    private RewardedListener listener;

    public RewardedAd(Context context) {}

    public RewardedAd setListener(RewardedListener listener) {
        this.listener = listener;
        return this;
    }

    public void load(RewardedRequest request) { loadRequest(request); }

    @Override protected void onLoaded() { if (listener != null) listener.onAdLoaded(this); }
    @Override protected void onLoadFailed(BMError error) { if (listener != null) listener.onAdLoadFailed(this, error); }
    @Override protected void onImpression() { if (listener != null) listener.onAdImpression(this); }
    @Override protected void onShowFailed(BMError error) { if (listener != null) listener.onAdShowFailed(this, error); }
    @Override protected void onRewarded() { if (listener != null) listener.onAdRewarded(this); }
    @Override protected void onClosed(boolean finished) { if (listener != null) listener.onAdClosed(this, finished); }
}
