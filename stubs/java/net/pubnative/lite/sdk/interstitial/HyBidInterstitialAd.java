/*
 * Stand-in for the Verve HyBid SDK: only the members this project calls; ads answer from the zone
 * ids they are given and from HyBidStandIn (fill).
 * show of a loaded ad gives impression then dismissed; show of an ad that is not ready does
 * nothing, as with the SDK.
 */
package net.pubnative.lite.sdk.interstitial;

import android.app.Activity;

import net.pubnative.lite.sdk.HyBidStandIn;

public class HyBidInterstitialAd {
    public interface Listener {
        void onInterstitialLoaded();
        void onInterstitialLoadFailed(Throwable error);
        void onInterstitialImpression();
        void onInterstitialDismissed();
        void onInterstitialClick();
    }

    private final String zoneId;
    private Listener listener;
    private boolean ready = false;

    public HyBidInterstitialAd(Activity activity, String zoneId, Listener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public void load() {
        final Throwable error = HyBidStandIn.loadError(zoneId);
        HyBidStandIn.post(() -> {
            if (listener == null) return;
            ready = error == null;
            if (ready) listener.onInterstitialLoaded();
            else listener.onInterstitialLoadFailed(error);
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready) return;
        ready = false;
        HyBidStandIn.showCount++;
        HyBidStandIn.post(() -> {
            if (listener == null) return;
            listener.onInterstitialImpression();
            listener.onInterstitialDismissed();
        });
    }

    public void destroy() {
        listener = null;
    }
}
