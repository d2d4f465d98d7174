/*
 * The mediation events a Unity game receives from UnityAdmonMediation; Unity implements it through
 * an AndroidJavaProxy.
 */
package in.mellavo.admon.unity.callbacks;

/**
 * Every method is a one-way notification with no return value, so the Java side never reads an
 * answer from the game, and each value crosses as a String, boolean or nothing.
 */
public interface UnityMediationListeners {
    void onInitializationFailed();
    /**
     * The data is passed as a string and is not parsed on this side.
     */
    void onInitialized(String data);
    void onBannerAdExpanded();
    void onBannerAdCollapsed();
    void onBannerAdClicked();
    void onBannerAdDisplayFailed(String error);
    void onAppOpenAdClicked();
    void onAppOpenAdHidden();
    void onInterstitialAdDisplayed();
    void onInterstitialAdHidden();
    void onInterstitialAdDisplayFailed(String error);
    void onInterstitialAdClicked();
    /**
     * The close and the reward outcome come in one call, so the game learns both together.
     */
    void onRewardedVideoAdHidden(boolean isRewarded, String mysteryBoxProgress);
    void onRewardedVideoAdClicked();
    void onRewardedVideoAdDisplayFailed(String error);
    void onRewardedVideoAdDisplayed();
    void showXPromoAd();
    void onAdAvailabilityChanged(boolean intAdAvailable, boolean intAdAvailability);
    /**
     * Revenue arrives as text, so the game has to parse it to get a number.
     */
    void onAdRevenuePaid(String adName, String adUnitId, String networkName, String networkPlacement, String revenue, String formatLabel);
}
