/*
 * Drives one preloaded AdMob interstitial unit: starts the SDK preloader for it (buffer of
 * PRELOAD_CAPACITY ads), shows from the buffer and relays every lifecycle callback to the
 * interstitial controller.
 */
package `in`.mellavo.admon.adSources.admob.interstitial.preload

import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.interstitial.AdmobInterstitialController
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.Logger

class AdmobPreloadInterstitialController(
    private val interstitialController: AdmobInterstitialController,
    private val adUnitName: String
) {
    /**
     * Receives this controller, so model callbacks come back through the relays below.
     */
    private val preloadModel = AdmobPreloadInterstitialModel(this, adUnitName)

    /**
     * Set from the model's load result and cleared on load failure. Volatile so writes from
     * callbacks are seen on the thread that calls loadInterstitialAd.
     */
    @Volatile
    var initialLoadRequestSent = false
        private set

    val isInterstitialLoaded: Boolean
        get() = preloadModel.isInterstitialLoaded()

    /** The preloader refills itself, so only the first request (or one after a failure) starts it. */
    fun loadInterstitialAd(requestReason: String) {
        Logger.d("MultiMediation:", "admob: preload controller: load $adUnitName via $requestReason")
        // Returns early only when a request was sent and an ad is buffered. With the flag set and
        // 2 ads available it returns; with the flag set and 0 available it asks the model again.
        if (initialLoadRequestSent && preloadModel.getNumAdsAvailable() > 0) return
        val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(adUnitName)
        // The flag takes the model's result, so a refused start lets the next call try again.
        initialLoadRequestSent = preloadModel.loadInterstitialAd(adUnit, PRELOAD_CAPACITY)
    }

    fun showAd(): Boolean = preloadModel.showInterstitialAd()

    fun onAdLoaded(adUnitName: String, adData: AdData) = interstitialController.onAdLoaded(adUnitName, adData)
    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        // Cleared before relaying, so the next loadInterstitialAd starts the preloader again.
        initialLoadRequestSent = false
        interstitialController.onAdFailedToLoad(adUnitName, errorString)
    }
    fun onAdClosed(adUnitName: String) = interstitialController.onAdClosed(adUnitName)
    fun onAdDisplayFailed(adUnitName: String, errorString: String) = interstitialController.onAdDisplayFailed(adUnitName, errorString)
    fun onAdOpened(adUnitName: String, adData: AdData) = interstitialController.onAdOpened(adUnitName, adData)
    fun onAdClicked(adUnitName: String) = interstitialController.onAdClicked(adUnitName)
    fun onAdImpression(adUnitName: String, adData: AdData) = interstitialController.onAdImpression(adUnitName, adData)
    fun onRevenuePaid(adUnitName: String, revenue: Double, adData: AdData) = interstitialController.onRevenuePaid(adUnitName, revenue, adData)

    companion object {
        // Passed as the buffer size each time the preloader is started.
        const val PRELOAD_CAPACITY = 2
    }
}
