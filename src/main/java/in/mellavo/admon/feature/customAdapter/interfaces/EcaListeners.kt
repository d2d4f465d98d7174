/*
 * Callbacks between the SDK's external custom adapter flow and the ad-network adapter that asks it
 * for ads (a MAX or AdMob custom adapter): the adapter calls EcaEventManagerInterface and receives
 * results through the listener of the ad format. Error codes are the adapter SDK's codes.
 */
package `in`.mellavo.admon.feature.customAdapter.interfaces

interface EcaEventManagerInterface {
    fun initialize(params: Any?): Boolean
    fun loadAdView(bannerEventListener: EcaBannerAdListener?, psId: String?, externalAdId: String?)
    fun loadInterstitialAd(interstitialEventListener: EcaInterstitialAdListener?, psId: String?, externalAdId: String?)
    fun loadRewardedAd(rewardedEventListener: EcaRewardedAdListener?, psId: String?, externalAdId: String?)
    fun showInterstitialAd(interstitialEventListener: EcaInterstitialAdListener?, psId: String?, externalAdId: String?)
    fun showRewardedAd(rewardedEventListener: EcaRewardedAdListener?, psId: String?, externalAdId: String?)
}

interface EcaBannerAdListener {
    fun onAdViewAdLoaded(ad: Any?, supportedAdViewAdFormat: Map<String, String>?)
    fun onAdViewAdLoadFailed(errorCode: Int)
    fun onAdViewAdDisplayed()
    fun onAdViewAdDisplayFailed(errorCode: Int)
    fun onAdViewAdClicked()
    fun onAdViewAdHidden()
}

interface EcaInterstitialAdListener {
    fun onInterstitialAdLoaded(extraInfo: Map<String, String>?)
    fun onInterstitialAdLoadFailed(errorCode: Int)
    fun onInterstitialAdDisplayed(extraInfo: Map<String, String>?)
    fun onInterstitialAdDisplayFailed(errorCode: Int)
    fun onInterstitialAdClicked()
    fun onInterstitialAdHidden()
}

interface EcaRewardedAdListener {
    fun onRewardedAdLoaded(extraInfo: Map<String, String>?)
    fun onRewardedAdLoadFailed(errorCode: Int)
    fun onRewardedAdDisplayed(extraInfo: Map<String, String>?)
    fun onRewardedAdDisplayFailed(errorCode: Int)
    fun onRewardedAdClicked()
    fun onRewardedAdHidden()
    fun onUserRewarded()
}
