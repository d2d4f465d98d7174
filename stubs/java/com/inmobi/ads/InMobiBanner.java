/*
 * Stand-in for the InMobi SDK: only the members this project calls; ads answer from the
 * placements they are given and from InMobiStandIn (fill, bid, creative, reward).
 * A load fills as an interstitial's does; a loaded banner records its impression once it is
 * attached to a window.
 */
package com.inmobi.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.sdk.InMobiSdk;
import com.inmobi.sdk.InMobiStandIn;

public class InMobiBanner extends FrameLayout {
    private BannerAdEventListener listener;
    private boolean loaded = false;
    private boolean impressionRecorded = false;

    public InMobiBanner(Context context, long placementId) {
        super(context);
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void load() {
        InMobiStandIn.loadCount++;
        final boolean fills = InMobiSdk.isSDKInitialized() && InMobiStandIn.fill;
        InMobiStandIn.post(() -> {
            if (listener == null) return;
            if (fills) {
                loaded = true;
                impressionRecorded = false;
                listener.onAdLoadSucceeded(this, new AdMetaInfo(InMobiStandIn.bid, InMobiStandIn.creativeId));
                if (isAttachedToWindow()) recordImpression();
            } else {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus("NO_FILL"));
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        InMobiStandIn.post(this::recordImpression);
    }

    private void recordImpression() {
        if (!loaded || impressionRecorded || listener == null) return;
        impressionRecorded = true;
        listener.onAdImpression(this);
    }

    public void destroy() {
        listener = null;
    }
}
