/*
 * Stand-in for the Vungle (Liftoff Monetize) SDK: only the members this project calls; ads answer
 * from the placements they are given and from VungleStandIn (fill).
 * A load fills when the SDK is initialized and fill is on; play of a loaded ad gives start,
 * impression, the reward for a rewarded ad, then end; play of an ad that is not loaded, or a
 * second play, fails to play.
 */
package com.vungle.ads;

import android.content.Context;

public abstract class BaseAd {
    private final String placementId;
    private BaseAdListener adListener;
    private boolean loaded = false;
    private boolean played = false;

    protected BaseAd(Context context, String placementId, AdConfig adConfig) {
        this.placementId = placementId;
    }

    public BaseAdListener getAdListener() { return adListener; }
    public void setAdListener(BaseAdListener adListener) { this.adListener = adListener; }

    public void load(String adMarkup) {
        VungleStandIn.loadedPlacements.add(placementId);
        final boolean fills = VungleAds.initialized && VungleStandIn.fill;
        VungleStandIn.post(() -> {
            if (adListener == null) return;
            if (fills) {
                loaded = true;
                adListener.onAdLoaded(this);
            } else {
                adListener.onAdFailedToLoad(this, new VungleError(VungleAds.initialized ? 10001 : 6, VungleAds.initialized ? "No fill" : "SDK not initialized"));
            }
        });
    }

    protected void playAd(boolean rewarded) {
        VungleStandIn.showCount++;
        final boolean ok = loaded && !played;
        played = true;
        VungleStandIn.post(() -> {
            BaseAdListener listener = adListener;
            if (listener == null) return;
            if (!ok) {
                listener.onAdFailedToPlay(this, new VungleError(307, "Ad is not playable"));
                return;
            }
            listener.onAdStart(this);
            listener.onAdImpression(this);
            if (rewarded && listener instanceof RewardedAdListener) ((RewardedAdListener) listener).onAdRewarded(this);
            listener.onAdEnd(this);
        });
    }
}
