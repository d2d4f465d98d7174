/*
 * Wraps the AdMob interstitial preloader for one named ad unit and forwards its load, display and
 * revenue events to the controller. loadInterstitialAd tears down any earlier preload and starts a
 * new one on the UI thread, keyed by the unit's id. The preload callback reports each loaded ad or
 * load failure. showInterstitialAd takes one buffered ad, attaches cached display and revenue
 * callbacks, keeps it in currentInterstitialAd so later events can read its response info, and
 * shows it. destroyPreloadInterstitialAd stops the preloader and drops the ad and all callback
 * references; an empty preloadId means no preload was ever started.
 */
package `in`.mellavo.admon.adSources.admob.interstitial.preload

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdPreloader
import com.google.android.gms.ads.preload.PreloadCallbackV2
import com.google.android.gms.ads.preload.PreloadConfiguration

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.admob.AdmobFunctionality
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

/**
 * One instance serves one adUnitName, and every controller call passes that name back so the
 * controller can tell which unit raised the event.
 */
class AdmobPreloadInterstitialModel(private val preloadInterstitialController: AdmobPreloadInterstitialController, private val adUnitName: String) {

    /**
     * Stays empty until loadInterstitialAd assigns the unit id; it is both the key for every
     * InterstitialAdPreloader call and the flag checked before those calls.
     */
    private var preloadId: String = ""
    /**
     * The three callback fields are created on first use by their getters and reused afterwards;
     * destroyPreloadInterstitialAd nulls them so the next load or show builds fresh objects.
     */
    private var preloadCallback: PreloadCallbackV2? = null
    private var displayCallbacks: FullScreenContentCallback? = null
    private var revenueCallbacks: OnPaidEventListener? = null
    /**
     * Volatile because the UI thread writes it and the blocks passed to ExecutorUtil.launchState
     * read and clear it.
     */
    @Volatile private var currentInterstitialAd: InterstitialAd? = null

    /**
     * The UI-thread block runs at once when the caller is already on the UI thread, and is queued
     * otherwise; the callback fields further down are cleared right away either way. With a null
     * activity the block never runs, so only the callback fields are cleared.
     */
    fun destroyPreloadInterstitialAd() {
        Logger.d("MultiMediation:", "admob: preload-interstitial: destroyPreloadInterstitialAd")
        
        try {
            val activity = AdmonMediationSettings.instance.activity
            activity?.runOnUiThread {
                Logger.d("MultiMediation:", "admob: preload-interstitial: destroyPreloadInterstitialAd: preloadId: $preloadId")
                if(preloadId.isNotEmpty()) {
                    try {
                        InterstitialAdPreloader.destroy(preloadId)
                        Logger.d("MultiMediation:", "admob: preload-interstitial: destroyPreloadInterstitialAd: DESTROY COMPLETE")
                    } catch (e: Exception) {
                        Logger.e("MultiMediation:", "Exception in admob preload interstitial", e)
                    }
                }
                
                // Null out callbacks then the ad reference
                currentInterstitialAd?.let {
                    // Detaching both listeners stops the SDK from calling into this model through
                    // an ad that is being dropped.
                    it.fullScreenContentCallback = null
                    it.onPaidEventListener = null
                }
                currentInterstitialAd = null
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception in admob preload interstitial", e)
            // Fallback cleanup when scheduling on the UI thread fails
            try {
                if(preloadId.isNotEmpty()) {
                    InterstitialAdPreloader.destroy(preloadId)
                    Logger.d("MultiMediation:", "admob: preload-interstitial: destroyPreloadInterstitialAd: DESTROY COMPLETE")
                }
                // Clear interstitial ad reference
                currentInterstitialAd?.let {
                    it.fullScreenContentCallback = null
                    it.onPaidEventListener = null
                }
                currentInterstitialAd = null
            } catch (innerException: Exception) {
                Logger.d("MultiMediation:", "admob: preload-interstitial: Critical cleanup error: ${innerException.message}")
            }
        }
        
        // Clear callback references
        preloadCallback = null
        // Only the cached references are cleared here; ads that are already showing keep the
        // listener instances attached to them.
        displayCallbacks = null
        revenueCallbacks = null
        
        // Encourage GC after ad cleanup
        @Suppress("ExplicitGarbageCollectionCall")
        System.gc()
    }

    /**
     * Builds the display callback once and caches it. Each handler does its work inside
     * ExecutorUtil.launchState and passes a second lambda that logs the exception it receives, so
     * a failing controller call is only logged.
     */
    private fun getDisplayCallbacks():FullScreenContentCallback{
        return displayCallbacks ?: object : FullScreenContentCallback() {
            override fun onAdClicked() {
                ExecutorUtil.launchState({
                    Logger.d("MultiMediation:", "admob: preload-interstitial: onAdClicked")
                    preloadInterstitialController.onAdClicked(adUnitName)
                }, { e ->
                    Logger.e("MultiMediation:", "admob: preload-interstitial: error handling onAdClicked", e)
                })
            }

            override fun onAdDismissedFullScreenContent() {
                ExecutorUtil.launchState({
                    Logger.d("MultiMediation:", "admob: preload-interstitial: onAdDismissedFullScreenContent")

                    // The finished ad is cleared before the controller is told, so any load or
                    // show the controller triggers from onAdClosed starts with no current ad.
                    currentInterstitialAd = null
                    preloadInterstitialController.onAdClosed(adUnitName)
                    // Encourage GC after full-screen ad closes
                    @Suppress("ExplicitGarbageCollectionCall")
                    System.gc()
                }, { e ->
                    Logger.e("MultiMediation:", "admob: preload-interstitial: error handling onAdDismissedFullScreenContent", e)
                })
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                ExecutorUtil.launchState({
                    Logger.d("MultiMediation:", "admob: preload-interstitial: onAdFailedToShowFullScreenContent: ${error.message}")
                    // A failed show also drops the ad reference, and the SDK's error message goes
                    // to the controller as the failure reason.
                    currentInterstitialAd = null
                    preloadInterstitialController.onAdDisplayFailed(adUnitName, error.message)
                    // Encourage GC after ad display failure cleanup
                    @Suppress("ExplicitGarbageCollectionCall")
                    System.gc()
                }, { e ->
                    Logger.e("MultiMediation:", "admob: preload-interstitial: error handling onAdFailedToShowFullScreenContent", e)
                })
            }

            override fun onAdImpression() {
                ExecutorUtil.launchState({
                    Logger.d("MultiMediation:", "admob: preload-interstitial: onAdImpression")
                    // Response info comes from the ad being shown; if currentInterstitialAd was
                    // already cleared, null is passed to getAdInfoFromAdObj.
                    val adInfo = AdmobFunctionality.getAdInfoFromAdObj(currentInterstitialAd?.responseInfo)
                    preloadInterstitialController.onAdImpression(adUnitName, adInfo)
                }, { e ->
                    Logger.e("MultiMediation:", "admob: preload-interstitial: error handling onAdImpression", e)
                })
            }

            override fun onAdShowedFullScreenContent() {
                ExecutorUtil.launchState({
                    Logger.d("MultiMediation:", "admob: preload-interstitial: onAdShowedFullScreenContent")
                    val adInfo = AdmobFunctionality.getAdInfoFromAdObj(currentInterstitialAd?.responseInfo)
                    preloadInterstitialController.onAdOpened(adUnitName, adInfo)
                }, { e ->
                    Logger.e("MultiMediation:", "admob: preload-interstitial: error handling onAdShowedFullScreenContent", e)
                })
            }
        }.also { displayCallbacks = it }
    }

    /**
     * Unlike the display and revenue handlers, these methods call the controller directly rather
     * than through ExecutorUtil. onAdLoaded runs once for each preloaded ad the SDK reports, so it
     * can fire again as the buffer refills after a poll.
     */
    private fun getPreloadCallback(): PreloadCallbackV2 {
        return preloadCallback ?: object : PreloadCallbackV2() {
            override fun onAdFailedToPreload(preloadId: String, adError: AdError) {
                Logger.d("MultiMediation:", "admob: preload-interstitial: onAdFailedToPreload - $preloadId, error:${adError.message} ")
                preloadInterstitialController.onAdFailedToLoad(adUnitName, adError.message)
                // Encourage GC after preload failure cleanup
                @Suppress("ExplicitGarbageCollectionCall")
                System.gc()
            }

            override fun onAdPreloaded(preloadId: String, responseInfo: ResponseInfo?) {
                Logger.d("MultiMediation:", "admob: preload-interstitial: onAdPreloaded - $preloadId")
                val count = InterstitialAdPreloader.getNumAdsAvailable(preloadId)
                Logger.d("MultiMediation:", "admob: preload-interstitial: available ads count: $count")
                Logger.d("MultiMediation:", "admob: preload-interstitial: available ads count: ${responseInfo?.responseId}")
                val adInfo = AdmobFunctionality.getAdInfoFromAdObj(responseInfo)
                preloadInterstitialController.onAdLoaded(adUnitName, adInfo)
                // Encourage GC after successful preload completion
                @Suppress("ExplicitGarbageCollectionCall")
                System.gc()
            }

            // Only logged, and the controller is not told; callers learn that the buffer is empty
            // through isInterstitialLoaded returning false.
            override fun onAdsExhausted(preloadId: String) {
                Logger.d("MultiMediation:", "admob: preload-interstitial: onAdsExhausted - $preloadId")
            }
        }.also { preloadCallback = it }
    }

    /**
     * Converts micros to whole currency units before reporting, for example valueMicros 2500
     * becomes 2500 / 1000000 = 0.0025. The currency and precision type are only logged.
     */
    private fun getRevenueCallbacks(): OnPaidEventListener {
        return revenueCallbacks ?: OnPaidEventListener { adValue ->
            ExecutorUtil.launchState({
                Logger.d("MultiMediation:", "admob: preload-interstitial: adRevenueReceived")
                val adInfo = AdmobFunctionality.getAdInfoFromAdObj(currentInterstitialAd?.responseInfo)
                Logger.d("MultiMediation:", "admob: preload-interstitial: adRevenueReceived responseId: ${currentInterstitialAd?.responseInfo?.responseId}")
                Logger.d("MultiMediation:", "admob: preload-interstitial: revenue - value:${adValue.valueMicros} ${adValue.currencyCode} ${adValue.precisionType}")
                preloadInterstitialController.onRevenuePaid(adUnitName, adValue.valueMicros.toDouble()/1000000, adInfo)
            }, { e ->
                Logger.e("MultiMediation:", "admob: preload-interstitial: error handling adRevenueReceived", e)
            })
        }.also { revenueCallbacks = it }
    }

    fun getNumAdsAvailable(): Int {
        // Returns 0 before any load, without querying the preloader.
        return if(preloadId.isNotEmpty()) InterstitialAdPreloader.getNumAdsAvailable(preloadId) else 0
    }

    fun isInterstitialLoaded(): Boolean {
        // The empty-id check short-circuits, so the preloader is never queried with an empty key.
        return preloadId.isNotEmpty() && InterstitialAdPreloader.isAdAvailable(preloadId)
    }

    /**
     * A true result only means the preload start was scheduled; the actual outcome reaches the
     * controller through the preload callback. preloadCapacity becomes the SDK buffer size. A null
     * activity makes the !! throw, which leads to cleanup and false, and that check comes before
     * the null adUnit check.
     */
    fun loadInterstitialAd(adUnit: AdUnit?, preloadCapacity: Int): Boolean {
        return try {
            val activity = AdmonMediationSettings.instance.activity!!
            if(adUnit == null) {
                Logger.d("MultiMediation:", "admob: preload-interstitial: adUnitId is empty, returning: $adUnitName")
                return false
            }
            activity.runOnUiThread {
                try {
                    // This code is already on the UI thread, so the destroy runs synchronously and
                    // the old preloadId is destroyed before it is overwritten on the next line.
                    destroyPreloadInterstitialAd()
                    // The unit's adUnitId is used directly as the preload key, so loading again
                    // with the same unit replaces the same preload.
                    preloadId = adUnit.adUnitId
                    // Request an ad.
                    val adRequest = AdmobFunctionality.createAdRequestWithConsentParams(adUnit.cpmFloor, adUnitName).build()

                    // Configure the preload settings.
                    val preloadConfiguration =
                        PreloadConfiguration.Builder(preloadId)
                            .setAdRequest(adRequest)
                            .setBufferSize(preloadCapacity)
                            .build()

                    Logger.d("MultiMediation:", "admob: preload-interstitial: starting preload for: $preloadId")
                    // The cached callback is reused across reloads unless a destroy has cleared
                    // it.
                    InterstitialAdPreloader.start(preloadId, preloadConfiguration, getPreloadCallback())
                } catch (e: Exception) {
                    Logger.d("MultiMediation:", "admob: preload-interstitial: error during preload start: ${e.message}")
                    // Cleanup after a failed start runs synchronously on the UI thread, and the
                    // preloadId just set is destroyed with it.
                    destroyPreloadInterstitialAd()
                }
            }
            true
        } catch (e: Exception) {
            Logger.d("MultiMediation:", "admob: preload-interstitial: error: ${e.message}")
            destroyPreloadInterstitialAd()
            false
        }
    }

    fun showInterstitialAd(): Boolean {
        Logger.d("MultiMediation:", "admob: preload-interstitial: gotShowCall for: $adUnitName")

        // This check runs on the calling thread before the UI block is scheduled, so the buffer
        // can be emptied in between; that is why pollAd's null result is handled below.
        if(preloadId.isEmpty() || !InterstitialAdPreloader.isAdAvailable(preloadId)) {
            Logger.d("MultiMediation:", "admob: preload-interstitial: no preloaded ad available")
            return false
        }

        return try {
            val activity = AdmonMediationSettings.instance.activity!!
            activity.runOnUiThread {
                try {
                    // Encourage GC before showing full-screen ad
                    @Suppress("ExplicitGarbageCollectionCall")
                    System.gc()
                    
                    // Get preloaded ad and show it
                    val preloadedAd = InterstitialAdPreloader.pollAd(preloadId)
                    // pollAd removes the ad from the buffer. A null result is reported as a
                    // display failure even though the method has already returned true.
                    if(preloadedAd == null) {
                        Logger.d("MultiMediation:", "admob: preload-interstitial: pollAd returned null")
                        preloadInterstitialController.onAdDisplayFailed(adUnitName, "No preloaded ad available")
                        return@runOnUiThread
                    }


                    // Store reference to the actual ad object being shown
                    currentInterstitialAd = preloadedAd
                    // Both listeners are attached before show so no open, impression or revenue
                    // event is missed, and currentInterstitialAd is set first so their handlers
                    // can read its response info.
                    preloadedAd.fullScreenContentCallback = getDisplayCallbacks()
                    preloadedAd.onPaidEventListener = getRevenueCallbacks()
                    Logger.d("MultiMediation:", "admob: preload-interstitial: showing preloaded ad")
                    preloadedAd.show(activity)
                } catch (e: Exception) {
                    Logger.d("MultiMediation:", "admob: preload-interstitial: error showing ad: ${e.message}")
                    preloadInterstitialController.onAdDisplayFailed(adUnitName, e.message ?: "Unknown error")
                }
            }
            // True means the show was scheduled; a failure after that point reaches the controller
            // only through onAdDisplayFailed.
            true
        } catch (e: Exception) {
            Logger.d("MultiMediation:", "admob: preload-interstitial: show exception: $e")
            // Reached mainly when the activity is null; the failure is reported to the controller
            // and also returned as false.
            preloadInterstitialController.onAdDisplayFailed(adUnitName, e.message ?: "Unknown error")
            false
        }
    }
}
