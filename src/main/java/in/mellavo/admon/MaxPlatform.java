/*
 * The AppLovin MAX platform as MaxController and its format models see it: one member per ad
 * format operation, ad-unit lookup table and SDK call. getMaxPlatform() hands out the Android
 * implementation (AndroidMaxPlatform). The short forms below are the ones the single-banner model
 * calls: it stops auto refresh itself through bannerStopAutoRefresh, so they pass false.
 */
package in.mellavo.admon;

import java.util.HashMap;
import java.util.List;

import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.model.adUnitModel.AdUnitAo;
import in.mellavo.admon.model.adUnitModel.AdUnitBanner;
import in.mellavo.admon.model.adUnitModel.AdUnitIt;
import in.mellavo.admon.model.adUnitModel.AdUnitRv;

/**
 * The per-format members follow one pattern: create, load, ready check, show, and for interstitial
 * and video, destroy. They are paired with lookups that map names to units and ad unit ids to
 * names.
 */
public interface MaxPlatform {
    // app open
    void appOpenCreateAdObj(AdUnitAo adUnit);
    /**
     * The readiness check is separate from load, so callers can ask before calling show.
     */
    boolean appOpenIsReady(AdUnitAo adUnit);
    boolean appOpenLoad(AdUnitAo adUnit);
    boolean appOpenShow(AdUnitAo adUnit);
    /**
     * Returns the base AdUnit for an ad unit id, while the by-name lookup returns the app-open
     * subtype.
     */
    AdUnit getAppOpenAdUnitForAdUnitId(String adUnitId);
    AdUnitAo getAppOpenAdUnitForName(String name);
    String getAppOpenNameForAdUnitId(String adUnitId);
    HashMap<String, AdUnitAo> getAppOpenNameToAdUnitMap();
    /**
     * The writer for the id-to-name lookup that getAppOpenNameForAdUnitId reads.
     */
    void updateAppOpenAdUnitIdToNameMap(String adUnitId, String name);
    void updateAppOpenNameToAdUnitMap(String name, AdUnitAo adUnit);

    // banner
    void bannerChangePosition(AdUnitBanner adUnit, boolean isTop);
    void bannerCreateAdView(AdUnitBanner adUnit, boolean isTop);
    boolean bannerHide(AdUnitBanner adUnit);
    void bannerHideOverlay();
    /**
     * Has three flags. The two-argument form below passes isPreferredAdUnit as false.
     */
    boolean bannerLoad(AdUnitBanner adUnit, boolean updatePreferredAdUnit, boolean isPreferredAdUnit);
    /**
     * For example, bannerLoad(unit, true) is the same call as bannerLoad(unit, true, false).
     */
    default boolean bannerLoad(AdUnitBanner adUnit, boolean updatePreferredAdUnit) {
        return bannerLoad(adUnit, updatePreferredAdUnit, false);
    }
    boolean bannerSetDynamicBids(AdUnitBanner adUnit, String rtbToken, String rtbWinningBidder, boolean highestBidder);
    /**
     * The three-string form passes highestBidder as false.
     */
    default boolean bannerSetDynamicBids(AdUnitBanner adUnit, String rtbToken, String rtbWinningBidder) {
        return bannerSetDynamicBids(adUnit, rtbToken, rtbWinningBidder, false);
    }
    boolean bannerShow(AdUnitBanner adUnit, boolean isTop);
    /**
     * Shows with isTop false.
     */
    default boolean bannerShow(AdUnitBanner adUnit) {
        return bannerShow(adUnit, false);
    }
    void bannerShowOverlay();
    void bannerStopAutoRefresh(AdUnitBanner adUnit);
    AdUnit getBannerAdUnitForAdUnitId(String adUnitId);
    AdUnitBanner getBannerAdUnitForName(String name);
    /**
     * Looks a unit up by state rather than by key: one whose ad view is still null.
     */
    AdUnitBanner getBannerAdUnitWithNullAdView();
    HashMap<String, AdUnitBanner> getBannerNameToAdUnitMap();
    String getBannerNameForAdUnitId(String adUnitId);
    /**
     * Reports a count of initialised banner units.
     */
    int getBannerNumberOfAdUnitsInitialised();
    void updateBannerAdUnitIdToNameMap(String adUnitId, String name);
    void updateBannerNameToAdUnitMap(String name, AdUnitBanner banner);

    // interstitial
    void interstitialCreateAdObj(AdUnitIt adUnit);
    void interstitialDestroy(AdUnitIt adUnit);
    boolean interstitialIsReady(AdUnitIt adUnit);
    boolean interstitialLoad(AdUnitIt adUnit, boolean updatePreferredAdUnit);
    boolean interstitialSetDynamicBids(AdUnitIt adUnit, String rtbToken, String rtbWinningBidder, boolean highestBidder);
    boolean interstitialShow(AdUnitIt adUnit);
    AdUnit getInterstitialAdUnitForAdUnitId(String adUnitId);
    AdUnitIt getInterstitialAdUnitForName(String name);
    /**
     * Two state lookups: the unit whose ad object was initialised last, and one whose ad object is
     * still null.
     */
    AdUnitIt getInterstitialAdUnitWithLastInitializedAdObj();
    AdUnitIt getInterstitialAdUnitWithNullAdObj();
    /**
     * Gives the initialised interstitial units as a list of placement names.
     */
    List<String> getInterstitialInitializedPlacementNames();
    String getInterstitialNameForAdUnitId(String adUnitId);
    HashMap<String, AdUnitIt> getInterstitialNameToAdUnitMap();
    int getInterstitialNumberOfAdUnitsInitialised();
    void updateInterstitialAdUnitIdToNameMap(String adUnitId, String name);
    void updateInterstitialNameToAdUnitMap(String name, AdUnitIt adUnit);

    // video
    void videoCreateAdObj(AdUnitRv adUnit);
    void videoDestroy(AdUnitRv adUnit);
    boolean videoIsReady(AdUnitRv adUnit);
    boolean videoLoad(AdUnitRv adUnit, boolean updatePreferredAdUnit);
    boolean videoShow(AdUnitRv adUnit);
    AdUnit getVideoAdUnitForAdUnitId(String adUnitId);
    AdUnitRv getVideoAdUnitForName(String name);
    String getVideoNameForAdUnitId(String adUnitId);
    HashMap<String, AdUnitRv> getVideoNameToAdUnitMap();
    void updateVideoAdUnitIdToNameMap(String adUnitId, String name);
    void updateVideoNameToAdUnitMap(String name, AdUnitRv adUnit);

    // SDK
    void grantConsent();
    void revokeConsent();
    boolean hasUserConsent();
    boolean isDoNotSell();
    /**
     * Takes the names of ad units already initialised. The no-argument form below passes null, so
     * implementations must accept null.
     */
    void initialize(List<String> initializedAdUnitNames);
    default void initialize() {
        initialize(null);
    }
    /**
     * Amazon starts separately from initialize and needs its own app id.
     */
    void initializeAmazon(String appId);
    void showMediationDebugger();
    void updateUserIdentifier(String syncId);
}
