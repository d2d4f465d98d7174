/*
 * Stand-in for the ironSource SDK (demand-only instances): only the members this project calls;
 * instances answer from their ids and from IronSourceStandIn (fill).
 * A load fills when the SDK was initialized with an app key and fill is on, and makes the instance
 * ready; a show of a ready instance gives opened, the reward for a rewarded video, then closed; a
 * show of an instance that is not ready fails. Events go to the format's one listener with the
 * instance id.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;

import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Static fields hold demand-only state: the app key from init, one listener per format, and the
 * ids of ready interstitials and rewarded videos. A load logs its id, decides fill at call time
 * and answers on the main looper; a show removes the ready id, so a second show of one load fails.
 */
public final class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, OFFERWALL, BANNER, NATIVE_AD }

    static String appKey = null;
    static final Set<String> readyInterstitials = new HashSet<>();
    static final Set<String> readyRewardedVideos = new HashSet<>();
    private static final Map<String, ISDemandOnlyBannerLayout> banners = new HashMap<>();
    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static ISDemandOnlyRewardedVideoListener rewardedVideoListener;

    private IronSource() {}

    public static void initISDemandOnly(Context context, String appKey, AD_UNIT... adUnits) {
        IronSource.appKey = appKey;
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    static boolean fills(String instanceId) {
        IronSourceStandIn.loadedInstances.add(instanceId);
        return appKey != null && !appKey.isEmpty() && IronSourceStandIn.fill;
    }

    static IronSourceError noFill() {
        return appKey == null || appKey.isEmpty() ? new IronSourceError(508, "Init failed") : new IronSourceError(509, "No fill");
    }

    public static void loadISDemandOnlyInterstitial(Activity activity, String instanceId) {
        final boolean fills = fills(instanceId);
        IronSourceStandIn.post(() -> {
            if (interstitialListener == null) return;
            if (fills) {
                readyInterstitials.add(instanceId);
                interstitialListener.onInterstitialAdReady(instanceId);
            } else {
                interstitialListener.onInterstitialAdLoadFailed(instanceId, noFill());
            }
        });
    }

    public static void showISDemandOnlyInterstitial(String instanceId) {
        IronSourceStandIn.showCount++;
        final boolean ok = readyInterstitials.remove(instanceId);
        IronSourceStandIn.post(() -> {
            if (interstitialListener == null) return;
            if (!ok) {
                interstitialListener.onInterstitialAdShowFailed(instanceId, new IronSourceError(509, "No ads to show"));
                return;
            }
            // Opened and closed come back to back in one task with nothing on screen, unlike the
            // real SDK, which shows a full-screen ad and calls closed when it is dismissed.
            interstitialListener.onInterstitialAdOpened(instanceId);
            interstitialListener.onInterstitialAdClosed(instanceId);
        });
    }

    public static void loadISDemandOnlyRewardedVideo(Activity activity, String instanceId) {
        final boolean fills = fills(instanceId);
        IronSourceStandIn.post(() -> {
            if (rewardedVideoListener == null) return;
            if (fills) {
                readyRewardedVideos.add(instanceId);
                rewardedVideoListener.onRewardedVideoAdLoadSuccess(instanceId);
            } else {
                rewardedVideoListener.onRewardedVideoAdLoadFailed(instanceId, noFill());
            }
        });
    }

    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        IronSourceStandIn.showCount++;
        final boolean ok = readyRewardedVideos.remove(instanceId);
        IronSourceStandIn.post(() -> {
            if (rewardedVideoListener == null) return;
            if (!ok) {
                rewardedVideoListener.onRewardedVideoAdShowFailed(instanceId, new IronSourceError(509, "No ads to show"));
                return;
            }
            rewardedVideoListener.onRewardedVideoAdOpened(instanceId);
            rewardedVideoListener.onRewardedVideoAdRewarded(instanceId);
            rewardedVideoListener.onRewardedVideoAdClosed(instanceId);
        });
    }

    public static ISDemandOnlyBannerLayout createBannerForDemandOnly(Activity activity, ISBannerSize size) {
        return new ISDemandOnlyBannerLayout(activity, size);
    }

    public static void loadISDemandOnlyBanner(Activity activity, ISDemandOnlyBannerLayout layout, String instanceId) {
        final boolean fills = fills(instanceId);
        banners.put(instanceId, layout);
        IronSourceStandIn.post(() -> layout.onLoadResult(instanceId, fills ? null : noFill()));
    }

    public static void destroyISDemandOnlyBanner(String instanceId) {
        ISDemandOnlyBannerLayout layout = banners.remove(instanceId);
        if (layout != null) layout.setBannerDemandOnlyListener(null);
    }
}
