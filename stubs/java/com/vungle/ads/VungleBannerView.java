/*
 * Stand-in for the Vungle (Liftoff Monetize) SDK: only the members this project calls; ads answer
 * from the placements they are given and from VungleStandIn (fill).
 * The banner's load fills as a full-screen ad's does (its listener gets the banner's ad); a
 * loaded banner records its impression once it is attached to a window.
 */
package com.vungle.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class VungleBannerView extends FrameLayout {
    private final BaseAd bannerAd;
    private boolean loaded = false;
    private boolean impressionRecorded = false;

    public VungleBannerView(Context context, String placementId, VungleAdSize adSize) {
        super(context);
        bannerAd = new BaseAd(context, placementId, new AdConfig()) {};
    }

    public BaseAdListener getAdListener() { return bannerAd.getAdListener(); }

    public void setAdListener(BaseAdListener adListener) {
        bannerAd.setAdListener(adListener == null ? null : new BaseAdListener() {
            @Override public void onAdLoaded(BaseAd baseAd) {
                loaded = true;
                adListener.onAdLoaded(baseAd);
                if (isAttachedToWindow()) recordImpression();
            }
            @Override public void onAdStart(BaseAd baseAd) { adListener.onAdStart(baseAd); }
            @Override public void onAdImpression(BaseAd baseAd) { adListener.onAdImpression(baseAd); }
            @Override public void onAdEnd(BaseAd baseAd) { adListener.onAdEnd(baseAd); }
            @Override public void onAdClicked(BaseAd baseAd) { adListener.onAdClicked(baseAd); }
            @Override public void onAdLeftApplication(BaseAd baseAd) { adListener.onAdLeftApplication(baseAd); }
            @Override public void onAdFailedToLoad(BaseAd baseAd, VungleError adError) { adListener.onAdFailedToLoad(baseAd, adError); }
            @Override public void onAdFailedToPlay(BaseAd baseAd, VungleError adError) { adListener.onAdFailedToPlay(baseAd, adError); }
        });
    }

    public void load(String adMarkup) {
        bannerAd.load(adMarkup);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        VungleStandIn.post(this::recordImpression);
    }

    private void recordImpression() {
        BaseAdListener listener = bannerAd.getAdListener();
        if (!loaded || impressionRecorded || listener == null) return;
        impressionRecorded = true;
        listener.onAdImpression(bannerAd);
    }

    public void finishAd() {
        bannerAd.setAdListener(null);
    }
}
