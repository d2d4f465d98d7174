/*
 * Stand-in for the BidMachine SDK: only the members this project calls; ads answer from the
 * requests they are given (price floor) and from BidMachineStandIn (fill, price, creative).
 * Shared ad behaviour (not a class of the real SDK): a load fills when the SDK is initialized and
 * the stand-in's price reaches the request's floor; a show of a loaded ad gives impression, then
 * after BidMachineStandIn.showDurationMs the reward for a rewarded ad and closed (a rewarded ad
 * that the player skips, BidMachineStandIn.skipAfterMs, closes that early, without its reward);
 * a show of an ad that cannot show gives show failed.
 */
package io.bidmachine;

import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;

public abstract class StandInFullscreenAd {
    private AuctionResult auctionResult;
    private boolean shown = false;
    private boolean destroyed = false;

    protected abstract void onLoaded();
    protected abstract void onLoadFailed(BMError error);
    protected abstract void onImpression();
    protected abstract void onShowFailed(BMError error);
    protected abstract void onRewarded();
    protected abstract void onClosed(boolean finished);

    protected void loadRequest(StandInRequest request) {
        final boolean fills = BidMachineStandIn.load(request);
        BidMachineStandIn.post(() -> {
            if (destroyed) return;
            if (fills) {
                auctionResult = new AuctionResult(BidMachineStandIn.price, BidMachineStandIn.creativeId);
                shown = false;
                onLoaded();
            } else {
                onLoadFailed(new BMError(103, "No fill"));
            }
        });
    }

    public boolean canShow() {
        return auctionResult != null && !shown && !destroyed;
    }

    public AuctionResult getAuctionResult() {
        return auctionResult;
    }

    public boolean isExpired() {
        return false;
    }

    public void show() {
        BidMachineStandIn.showCount++;
        final boolean ok = canShow();
        shown = true;
        BidMachineStandIn.post(() -> {
            if (destroyed) return;
            if (!ok) {
                onShowFailed(new BMError(107, "Ad can't be shown"));
                return;
            }
            onImpression();
            boolean finished = !(this instanceof io.bidmachine.rewarded.RewardedAd) || BidMachineStandIn.skipAfterMs < 0;
            BidMachineStandIn.postDelayed(() -> {
                if (finished) onRewarded();
                onClosed(finished);
            }, finished ? BidMachineStandIn.showDurationMs : BidMachineStandIn.skipAfterMs);
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
