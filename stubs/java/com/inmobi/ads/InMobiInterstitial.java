/*
 * Stand-in for the InMobi SDK: only the members this project calls; ads answer from the
 * placements they are given and from InMobiStandIn (fill, bid, creative, reward).
 * A load fills when the SDK is initialized and fill is on; a show of a ready ad gives displayed,
 * then after InMobiStandIn.showDurationMs the reward (unlocked rewards) and dismissed (an ad that
 * the player skips, InMobiStandIn.skipAfterMs, is dismissed that early, without the reward); a
 * show of an ad that is not ready gives display failed.
 */
package com.inmobi.ads;

import android.content.Context;

import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;
import com.inmobi.sdk.InMobiStandIn;

import java.util.HashMap;

public class InMobiInterstitial {
    private final long placementId;
    private final InterstitialAdEventListener listener;
    private AdMetaInfo metaInfo;
    private boolean ready = false;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load() {
        InMobiStandIn.loadCount++;
        final boolean fills = InMobiSdk.isSDKInitialized() && InMobiStandIn.fill;
        InMobiStandIn.post(() -> {
            if (fills) {
                metaInfo = new AdMetaInfo(InMobiStandIn.bid, InMobiStandIn.creativeId);
                ready = true;
                listener.onAdLoadSucceeded(this, metaInfo);
            } else {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus("NO_FILL"));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        InMobiStandIn.showCount++;
        final boolean ok = ready;
        ready = false;
        InMobiStandIn.post(() -> {
            if (!ok) {
                listener.onAdDisplayFailed(this);
                return;
            }
            listener.onAdDisplayed(this, metaInfo);
            final boolean skipped = InMobiStandIn.skipAfterMs >= 0;
            InMobiStandIn.postDelayed(() -> {
                if (!skipped) listener.onRewardsUnlocked(this, new HashMap<>());
                listener.onAdDismissed(this);
            }, skipped ? InMobiStandIn.skipAfterMs : InMobiStandIn.showDurationMs);
        });
    }
}
