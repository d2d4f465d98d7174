/*
 * The external custom adapter's part in the example: a MAX or AdMob custom adapter (outside this
 * repository, loaded by the mediation SDK) asks ECAEventManager for external ads. ScriptSide input
 * lines call these static methods, for example
 *   org.cocos2dx.example.CustomAdapterSide.loadInterstitial ps_100_it|max-it-1
 * (ps placement id, whose second part is the cpm floor, and the adapter's ad unit id). The
 * listeners print each callback as "adapter <- ..."; fill and asked set and print what the
 * networks' stand-ins are set to and were asked. A banner's MAX listener puts the loaded view on
 * the activity's screen, as the adapter's host does; showBanner is MAX's banner show call.
 */
package org.cocos2dx.example;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.chartboost.sdk.ChartboostStandIn;
import com.fyber.inneractive.sdk.external.FyberStandIn;
import com.google.android.gms.ads.GmaStandIn;
import com.inmobi.sdk.InMobiStandIn;
import com.ironsource.mediationsdk.IronSourceStandIn;
import com.unity3d.ads.UnityAdsStandIn;
import com.vungle.ads.VungleStandIn;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import in.mellavo.admon.AdmonMediationSettings;
import in.mellavo.admon.feature.customAdapter.ECAEventManager;
import in.mellavo.admon.feature.customAdapter.adTypeListeners.EcaBannerAdListener;
import in.mellavo.admon.feature.customAdapter.interfaces.EcaInterstitialAdListener;
import in.mellavo.admon.feature.customAdapter.interfaces.EcaRewardedAdListener;
import in.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController;
import io.bidmachine.BidMachineStandIn;
import net.pubnative.lite.sdk.HyBidStandIn;

/**
 * Keeps one listener per ad type and one ECAEventManager for the whole run, so every call from a
 * ScriptSide line goes through the same manager and every callback lands in received.
 */
public class CustomAdapterSide {
    /** Every callback the adapter received, in order. */
    public static final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Shared by initialize and by every load and show call below, so a show reaches the same
     * manager that handled its load.
     */
    private static final ECAEventManager eventManager = new ECAEventManager();

    /**
     * Records the callback and then prints it, so the list and stdout both keep arrival order.
     */
    static void got(String callback) {
        received.add(callback);
        System.out.println("adapter <- " + callback);
    }

    /**
     * Load and display callbacks log their extraInfo map through its toString; failures log only
     * the int error code.
     */
    static final EcaInterstitialAdListener interstitial = new EcaInterstitialAdListener() {
        @Override public void onInterstitialAdLoaded(Map<String, String> extraInfo) { got("onInterstitialAdLoaded " + extraInfo); }
        @Override public void onInterstitialAdLoadFailed(int errorCode) { got("onInterstitialAdLoadFailed " + errorCode); }
        @Override public void onInterstitialAdDisplayed(Map<String, String> extraInfo) { got("onInterstitialAdDisplayed " + extraInfo); }
        @Override public void onInterstitialAdDisplayFailed(int errorCode) { got("onInterstitialAdDisplayFailed " + errorCode); }
        @Override public void onInterstitialAdClicked() { got("onInterstitialAdClicked"); }
        @Override public void onInterstitialAdHidden() { got("onInterstitialAdHidden"); }
    };

    /**
     * Follows the same pattern for rewarded ads, plus onUserRewarded, which logs no data.
     */
    static final EcaRewardedAdListener rewarded = new EcaRewardedAdListener() {
        @Override public void onRewardedAdLoaded(Map<String, String> extraInfo) { got("onRewardedAdLoaded " + extraInfo); }
        @Override public void onRewardedAdLoadFailed(int errorCode) { got("onRewardedAdLoadFailed " + errorCode); }
        @Override public void onRewardedAdDisplayed(Map<String, String> extraInfo) { got("onRewardedAdDisplayed " + extraInfo); }
        @Override public void onRewardedAdDisplayFailed(int errorCode) { got("onRewardedAdDisplayFailed " + errorCode); }
        @Override public void onRewardedAdClicked() { got("onRewardedAdClicked"); }
        @Override public void onRewardedAdHidden() { got("onRewardedAdHidden"); }
        @Override public void onUserRewarded() { got("onUserRewarded"); }
    };

    /**
     * The banner view that is currently added to the activity, or null; it is kept so the next
     * loaded banner replaces it instead of stacking on top.
     */
    static View bannerOnScreen;

    /**
     * loadBanner wraps this MAX listener with EcaBannerAdListener.getBannerAdListener. The
     * overloads with and without a Bundle log the same text, so the output does not depend on
     * which one the caller picks.
     */
    static final MaxAdViewAdapterListener banner = new MaxAdViewAdapterListener() {
        // Passes an empty Bundle, so the network prints as null when this overload is used.
        @Override public void onAdViewAdLoaded(View view) { onAdViewAdLoaded(view, new Bundle()); }
        @Override public void onAdViewAdLoaded(View view, Bundle extraInfo) {
            // With network set to X in the Bundle and a FrameLayout view, this logs
            // "onAdViewAdLoaded X FrameLayout".
            got("onAdViewAdLoaded " + extraInfo.getString("network") + " " + view.getClass().getSimpleName());
            // Removes the previous banner from the parent it was added to, so only one banner is
            // on screen.
            if (bannerOnScreen != null) ((ViewGroup) bannerOnScreen.getParent()).removeView(bannerOnScreen);
            bannerOnScreen = view;
            // addContentView puts the view over the activity's existing content at its natural
            // size.
            AdmonMediationSettings.Companion.getInstance().getActivity().addContentView(view,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Logs only the numeric code of the MaxAdapterError.
        @Override public void onAdViewAdLoadFailed(MaxAdapterError error) { got("onAdViewAdLoadFailed " + error.getErrorCode()); }
        @Override public void onAdViewAdDisplayed() { got("onAdViewAdDisplayed"); }
        @Override public void onAdViewAdDisplayed(Bundle extraInfo) { got("onAdViewAdDisplayed"); }
        @Override public void onAdViewAdDisplayFailed(MaxAdapterError error) { got("onAdViewAdDisplayFailed " + error.getErrorCode()); }
        // Delegates, so both display-failure overloads print the same text.
        @Override public void onAdViewAdDisplayFailed(MaxAdapterError error, Bundle extraInfo) { onAdViewAdDisplayFailed(error); }
        @Override public void onAdViewAdClicked() { got("onAdViewAdClicked"); }
        @Override public void onAdViewAdClicked(Bundle extraInfo) { got("onAdViewAdClicked"); }
        @Override public void onAdViewAdHidden() { got("onAdViewAdHidden"); }
        @Override public void onAdViewAdHidden(Bundle extraInfo) { got("onAdViewAdHidden"); }
        @Override public void onAdViewAdExpanded() { got("onAdViewAdExpanded"); }
        @Override public void onAdViewAdExpanded(Bundle extraInfo) { got("onAdViewAdExpanded"); }
        @Override public void onAdViewAdCollapsed() { got("onAdViewAdCollapsed"); }
        @Override public void onAdViewAdCollapsed(Bundle extraInfo) { got("onAdViewAdCollapsed"); }
    };

    /**
     * Passes null to the manager's initialize and returns its boolean result.
     */
    public static boolean initialize() { return eventManager.initialize(null); }
    /**
     * Each load and show call uses the one listener for its ad type; psId and adUnitId go to the
     * manager unchanged.
     */
    public static void loadInterstitial(String psId, String adUnitId) { eventManager.loadInterstitialAd(interstitial, psId, adUnitId); }
    public static void showInterstitial(String psId, String adUnitId) { eventManager.showInterstitialAd(interstitial, psId, adUnitId); }
    public static void loadRewarded(String psId, String adUnitId) { eventManager.loadRewardedAd(rewarded, psId, adUnitId); }
    public static void showRewarded(String psId, String adUnitId) { eventManager.showRewardedAd(rewarded, psId, adUnitId); }
    /**
     * Banner loads wrap the MAX listener with EcaBannerAdListener, while interstitial and rewarded
     * calls pass their Eca listeners directly.
     */
    public static void loadBanner(String psId, String adUnitId) { eventManager.loadAdView(EcaBannerAdListener.getBannerAdListener(banner), psId, adUnitId); }
    /**
     * Goes to the ExternalCustomAdapterController singleton rather than eventManager, and takes no
     * ids.
     */
    public static void showBanner() { ExternalCustomAdapterController.Companion.getInstance().sendBannerShowCall(); }

    /** Turns a network's fill on or off (its stand-in's setting). */
    public static void fill(String network, boolean fill) {
        // Keys are the lowercase names used on ScriptSide lines; for example,
        // CustomAdapterSide.fill verve|false sets HyBidStandIn.fill to false. Any other name
        // throws IllegalArgumentException, including a name in the wrong case, because a switch on
        // a String is case-sensitive. The static fields keep their new value for the rest of the
        // run.
        switch (network) {
            case "gam": GmaStandIn.fill = fill; break;
            case "bidmachine": BidMachineStandIn.fill = fill; break;
            case "inmobi": InMobiStandIn.fill = fill; break;
            case "vungle": VungleStandIn.fill = fill; break;
            case "unity": UnityAdsStandIn.fill = fill; break;
            case "fyber": FyberStandIn.fill = fill; break;
            case "ironsource": IronSourceStandIn.fill = fill; break;
            case "chartboost": ChartboostStandIn.fill = fill; break;
            case "verve": HyBidStandIn.fill = fill; break;
            default: throw new IllegalArgumentException("no network " + network);
        }
    }

    /** What the stand-ins of the networks with their own placements were asked: loads and shows. */
    public static String asked() {
        // Builds one line per call with each network's loads and show count, joined by string
        // concatenation; bidmachine reports only its loads.
        return "vungle " + VungleStandIn.loadedPlacements + " shows " + VungleStandIn.showCount
                + "; unity " + UnityAdsStandIn.loadedPlacements + " shows " + UnityAdsStandIn.showCount
                + "; ironsource " + IronSourceStandIn.loadedInstances + " shows " + IronSourceStandIn.showCount
                + "; chartboost " + ChartboostStandIn.cachedLocations + " shows " + ChartboostStandIn.showCount
                + "; fyber " + FyberStandIn.requestedSpots + " shows " + FyberStandIn.showCount
                + "; verve " + HyBidStandIn.loadedZones + " shows " + HyBidStandIn.showCount
                + "; bidmachine " + BidMachineStandIn.loadedPlacements;
    }
}
