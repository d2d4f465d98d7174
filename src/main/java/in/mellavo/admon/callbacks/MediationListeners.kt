/*
 * Callbacks for ad initialization and for interstitial, banner, rewarded video, app open and
 * mid-puzzle ad events, plus revenue and availability reports. Every method except
 * onInitializationFailed has an empty default body, so an implementer must supply that one and may
 * skip the rest.
 */
package `in`.mellavo.admon.callbacks

interface MediationListeners {

    /**
     * This is the only abstract member, so an implementing class does not compile without it.
     */
    fun onInitializationFailed()

    fun onInitialized(data: String) {}

    fun showXPromoAd() {}

    fun onInterstitialAdHidden() {}

    fun onInterstitialAdDisplayed() {}

    fun onInterstitialAdDisplayFailed(error: String) {}

    fun onInterstitialAdClicked() {}

    fun onBannerAdLoaded() {}

    fun onBannerAdExpanded() {}

    fun onBannerAdCollapsed() {}

    fun onBannerAdClicked() {}

    fun onBannerAdDisplayFailed(error: String) {}

    fun onRewardedVideoAdHidden(isUserRewarded: Boolean, data: String) {}

    fun onRewardedVideoAdDisplayed() {}

    fun onRewardedVideoAdDisplayFailed(error: String) {}

    fun onRewardedVideoAdClicked() {}

    fun onAppOpenAdHidden() {}

    fun onAppOpenAdDisplayed() {}

    fun onAppOpenAdDisplayFailed(error: String) {}

    fun onAppOpenAdClicked() {}

    fun onMidPuzzleAdDisplayed() {}

    fun onMidPuzzleAdClicked() {}

    fun onMidPuzzleAdHidden() {}

    fun onMidPuzzleAdDisplayFailed(error: String) {}

    /**
     * Revenue arrives as a String, so any arithmetic on it needs parsing first.
     */
    fun onAdRevenuePaid(
        adName: String,
        adUnitId: String,
        networkName: String,
        networkPlacement: String,
        revenue: String,
        formatLabel: String,
        isPredicted: Int
    ) {}

    fun onAdAvailabilityChanged(canDisplayAppOpen: Boolean, canDisplayInterstitial: Boolean) {}

    fun onMysteryBoxSessionUpdated(data: String) {}

    fun onScreenTransitionAdClicked() {}

    fun onScreenTransitionAdDisplayFailed(error: String) {}

    fun onScreenTransitionAdDisplayed() {}

    fun onScreenTransitionAdHidden(callBackType: Int) {}

    fun showScreenTransitionAdBreakScreen(page: Int, result: Int, tag: String) {}
}
