/*
 * Stand-in for the Verve HyBid SDK: only the members this project calls; ads answer from the zone
 * ids they are given and from HyBidStandIn (fill).
 * A loaded banner records its impression once the view is attached to a window.
 */
package net.pubnative.lite.sdk.views;

import android.content.Context;
import android.widget.FrameLayout;

import net.pubnative.lite.sdk.HyBidStandIn;

public class HyBidAdView extends FrameLayout {
    public interface Listener {
        void onAdLoaded();
        void onAdLoadFailed(Throwable error);
        void onAdImpression();
        void onAdClick();
    }

    private Listener listener;
    private boolean loaded = false;
    private boolean impressionRecorded = false;

    public HyBidAdView(Context context) {
        super(context);
    }

    public void load(String zoneId, Listener listener) {
        this.listener = listener;
        final Throwable error = HyBidStandIn.loadError(zoneId);
        HyBidStandIn.post(() -> {
            if (this.listener == null) return;
            loaded = error == null;
            impressionRecorded = false;
            if (!loaded) {
                this.listener.onAdLoadFailed(error);
                return;
            }
            this.listener.onAdLoaded();
            if (isAttachedToWindow()) recordImpression();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        HyBidStandIn.post(this::recordImpression);
    }

    private void recordImpression() {
        if (!loaded || impressionRecorded || listener == null) return;
        impressionRecorded = true;
        listener.onAdImpression();
    }

    public void destroy() {
        listener = null;
    }
}
