/*
 * Stand-in for the Unity Ads SDK: only the members this project calls; ads answer from the
 * placements they are given and from UnityAdsStandIn (fill).
 * A banner's load fills as a full-screen ad's does; a loaded banner is shown once it is attached
 * to a window.
 */
package com.unity3d.services.banners;

import android.app.Activity;
import android.widget.FrameLayout;

import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsStandIn;

public class BannerView extends FrameLayout {
    public interface IListener {
        void onBannerLoaded(BannerView bannerAdView);
        void onBannerShown(BannerView bannerAdView);
        void onBannerClick(BannerView bannerAdView);
        void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);
        void onBannerLeftApplication(BannerView bannerView);
    }

    private final String placementId;
    private IListener listener;
    private boolean loaded = false;
    private boolean shown = false;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
    }

    public void setListener(IListener listener) { this.listener = listener; }

    public void load() {
        UnityAdsStandIn.loadedPlacements.add(placementId);
        final boolean fills = UnityAds.isInitialized() && UnityAdsStandIn.fill;
        UnityAdsStandIn.post(() -> {
            if (listener == null) return;
            if (fills) {
                loaded = true;
                shown = false;
                listener.onBannerLoaded(this);
                if (isAttachedToWindow()) recordShown();
            } else {
                listener.onBannerFailedToLoad(this, new BannerErrorInfo("No fill"));
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        UnityAdsStandIn.post(this::recordShown);
    }

    private void recordShown() {
        if (!loaded || shown || listener == null) return;
        shown = true;
        listener.onBannerShown(this);
    }

    public void destroy() {
        listener = null;
    }
}
