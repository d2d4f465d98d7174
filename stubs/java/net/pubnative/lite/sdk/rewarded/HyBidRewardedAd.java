/*
 * Stand-in for the Verve HyBid SDK: only the members this project calls; ads answer from the zone
 * ids they are given and from HyBidStandIn (fill).
 * show of a loaded ad gives opened, the reward, then closed; show of an ad that is not ready does
 * nothing, as with the SDK.
 */
package net.pubnative.lite.sdk.rewarded;

import android.app.Activity;

import net.pubnative.lite.sdk.HyBidStandIn;

public class HyBidRewardedAd {
    public interface Listener {
        void onRewardedLoaded();
        void onRewardedLoadFailed(Throwable error);
        void onRewardedOpened();
        void onRewardedClosed();
        void onRewardedClick();
        void onReward();
    }

    private final String zoneId;
    private Listener listener;
    private boolean ready = false;

    public HyBidRewardedAd(Activity activity, String zoneId, Listener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public void load() {
        final Throwable error = HyBidStandIn.loadError(zoneId);
        HyBidStandIn.post(() -> {
            if (listener == null) return;
            ready = error == null;
            if (ready) listener.onRewardedLoaded();
            else listener.onRewardedLoadFailed(error);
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
            listener.onRewardedOpened();
            listener.onReward();
            listener.onRewardedClosed();
        });
    }

    public void destroy() {
        listener = null;
    }
}
