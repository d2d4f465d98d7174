/*
 * Stand-in for the BidMachine SDK: only the members this project calls; ads answer from the
 * requests they are given (price floor) and from BidMachineStandIn (fill, price, creative).
 * A load fills as a full-screen ad's does; a loaded banner records its impression once it is
 * attached to a window.
 */
package io.bidmachine.banner;

import android.content.Context;
import android.widget.FrameLayout;

import io.bidmachine.BidMachineStandIn;
import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;

public class BannerView extends FrameLayout {
    private BannerListener listener;
    private AuctionResult auctionResult;
    private boolean impressionRecorded = false;
    private boolean destroyed = false;

    public BannerView(Context context) {
        super(context);
    }

    public BannerView setListener(BannerListener listener) {
        this.listener = listener;
        return this;
    }

    public void load(BannerRequest request) {
        final boolean fills = BidMachineStandIn.load(request);
        BidMachineStandIn.post(() -> {
            if (destroyed || listener == null) return;
            if (fills) {
                auctionResult = new AuctionResult(BidMachineStandIn.price, BidMachineStandIn.creativeId);
                impressionRecorded = false;
                listener.onAdLoaded(this);
                if (isAttachedToWindow()) recordImpression();
            } else {
                listener.onAdLoadFailed(this, new BMError(103, "No fill"));
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        BidMachineStandIn.post(this::recordImpression);
    }

    private void recordImpression() {
        if (auctionResult == null || impressionRecorded || destroyed || listener == null) return;
        impressionRecorded = true;
        listener.onAdImpression(this);
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
