/*
 * Stand-in for the DT Exchange (Fyber Marketplace) SDK: only the members this project calls; ad
 * spots answer from the spot ids they are given and from FyberStandIn (fill).
 * show of a ready spot gives impression, the reward when a rewarded listener is set, then
 * dismissed; show of a spot that is not ready enters the error state.
 */
package com.fyber.inneractive.sdk.external;

import android.app.Activity;

public class InneractiveFullscreenUnitController extends InneractiveUnitController<InneractiveFullscreenAdEventsListener> {
    private InneractiveFullScreenAdRewardedListener rewardedListener;

    public void setRewardedListener(InneractiveFullScreenAdRewardedListener rewardedListener) {
        this.rewardedListener = rewardedListener;
    }

    public void show(Activity activity) {
        FyberStandIn.showCount++;
        final InneractiveAdSpot spot = getAdSpot();
        final boolean ok = activity != null && spot instanceof StandInAdSpot && ((StandInAdSpot) spot).consume();
        FyberStandIn.post(() -> {
            InneractiveFullscreenAdEventsListener listener = getEventsListener();
            if (listener == null) return;
            if (!ok) {
                listener.onAdEnteredErrorState(spot, new AdDisplayError("Ad is not ready"));
                return;
            }
            listener.onAdImpression(spot);
            if (rewardedListener != null) rewardedListener.onAdRewarded(spot);
            listener.onAdDismissed(spot);
        });
    }
}
