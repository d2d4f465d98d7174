/*
 * Manages one interstitial ad for one named ad unit through the Google Mobile Ads SDK: it loads
 * the ad, shows it and passes every load, display and revenue event to the controller along with
 * the unit name. loadInterstitialAd posts work to the UI thread, tears down any previous ad and
 * starts InterstitialAd.load with a lazily built load callback. A successful load stores the ad,
 * attaches the display and paid-event listeners and marks the ad ready. showInterstitialAd
 * proceeds only while an ad is stored and flagged loaded. Dismissal, load failure and display
 * failure all go through destroyInterstitialAd, which detaches the listeners, drops the ad, clears
 * the cached callbacks and resets the flags.
 */
package `in`.mellavo.admon.adSources.admob.interstitial

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.admob.AdmobFunctionality
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

/**
 * One instance serves one ad unit, and adUnitName is passed unchanged to every controller call so
 * the controller can tell units apart.
 */
class AdmobInterstitialModel(private val interstitialController: AdmobInterstitialController, private val adUnitName: String) {
    /**
     * Set only in onAdLoaded and cleared by destroyInterstitialAd, usually from a UI-thread
     * runnable; it is volatile because showInterstitialAd reads it on the caller's thread.
     */
    @Volatile
    private var interstitialAd: InterstitialAd? = null

    /**
     * True from onAdLoaded until the next destroyInterstitialAd; showInterstitialAd requires this
     * flag and a non-null ad together.
     */
    @Volatile
    private var isLoaded = false

    /**
     * Set when a show is posted and again in onAdShowedFullScreenContent; cleared on every new
     * load and in destroyInterstitialAd.
     */
    @Volatile
    private var isCurrentlyBeingShown = false
    /**
     * These cached callback objects stay null until their getter first runs, and
     * destroyInterstitialAd sets them back to null, so the next load after a teardown builds new
     * objects.
     */
    private var loadCallbacks: InterstitialAdLoadCallback? = null
    private var displayCallbacks: FullScreenContentCallback? = null
    private var revenueCallbacks: OnPaidEventListener? = null

    private val loadCallbacksObj: InterstitialAdLoadCallback
        /**
         * Get interstitial load callbacks.
         *
         * @return The load callbacks.
         */
        get() {
            // loadInterstitialAd calls destroyInterstitialAd just before reading this getter, so
            // every load request receives a newly created callback.
            if (loadCallbacks == null) {
                loadCallbacks = object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        Logger.d(TAG, "admob: interstitial: onAdLoaded")
                        // The ad is stored and its display and revenue listeners are attached
                        // before the controller is notified, so a show started from the
                        // controller's onAdLoaded already has listeners in place.
                        this@AdmobInterstitialModel.interstitialAd = interstitialAd
                        isLoaded = true
                        isCurrentlyBeingShown = false // Reset the showing flag
                        this@AdmobInterstitialModel.interstitialAd?.fullScreenContentCallback = displayCallbacksObj
                        val data = AdmobFunctionality.getAdInfoFromAdObj(this@AdmobInterstitialModel.interstitialAd?.getResponseInfo())
                        this@AdmobInterstitialModel.interstitialAd?.onPaidEventListener = revenueCallbacksObj
                        interstitialController.onAdLoaded(adUnitName, data)
                        System.gc()
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        Logger.d(TAG, "admob: interstitial: onAdFailedToLoad: " + adUnitName + " error: " + loadAdError.getMessage())
                        // Tearing down first means isLoaded is already false and the cached
                        // callbacks are cleared when the controller hears of the failure.
                        destroyInterstitialAd()
                        interstitialController.onAdFailedToLoad(adUnitName, loadAdError.getMessage())
                    }
                }
            }
            return loadCallbacks!!
        }

    private val displayCallbacksObj: FullScreenContentCallback
        /**
         * Get interstitial display callbacks.
         *
         * @return The display callbacks.
         */
        get() {
            if (displayCallbacks == null) {
                displayCallbacks = object : FullScreenContentCallback() {
                    override fun onAdClicked() {
                        // Display events are not handled directly on the SDK's callback thread;
                        // each one is handed to ExecutorUtil.launchState.
                        ExecutorUtil.launchState({
                            Logger.d(TAG, "admob: interstitial: onAdClicked")
                            interstitialController.onAdClicked(adUnitName)
                        })
                    }

                    override fun onAdDismissedFullScreenContent() {
                        ExecutorUtil.launchState({
                            Logger.d(TAG, "admob: interstitial: onAdDismissedFullScreenContent")
                            // The ad is destroyed before onAdClosed, so the controller sees
                            // isInterstitialLoaded as false and can start the next load at once.
                            destroyInterstitialAd()
                            interstitialController.onAdClosed(adUnitName)
                        })
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        ExecutorUtil.launchState({
                            Logger.d(TAG, "admob: interstitial: onAdFailedToShowFullScreenContent: " + adError.getMessage())
                            destroyInterstitialAd()
                            // The failure is reported after the teardown, so a retry from the
                            // controller begins from cleared state.
                            interstitialController.onAdDisplayFailed(adUnitName, adError.getMessage())
                        })
                    }

                    override fun onAdImpression() {
                        ExecutorUtil.launchState({
                            Logger.d(TAG, "admob: interstitial: onAdImpression")
                            // Response info is read from the currently stored ad; if a teardown
                            // has already nulled it, null is passed to getAdInfoFromAdObj.
                            val data = AdmobFunctionality.getAdInfoFromAdObj(interstitialAd?.getResponseInfo())
                            interstitialController.onAdImpression(adUnitName, data)
                        })
                    }

                    override fun onAdShowedFullScreenContent() {
                        ExecutorUtil.launchState({
                            Logger.d(TAG, "admob: interstitial: onAdShowedFullScreenContent")
                            isCurrentlyBeingShown = true
                            val data = AdmobFunctionality.getAdInfoFromAdObj(interstitialAd?.getResponseInfo())
                            interstitialController.onAdOpened(adUnitName, data)
                        })
                    }
                }
            }
            return displayCallbacks!!
        }

    private val revenueCallbacksObj: OnPaidEventListener
        /**
         * Get interstitial revenue listener.
         *
         * @return The revenue listener.
         */
        get() {
            if (revenueCallbacks == null) {
                // The listener is attached to the ad in onAdLoaded, and each paid event is
                // forwarded through ExecutorUtil.launchState.
                revenueCallbacks = OnPaidEventListener { adValue: AdValue ->
                    ExecutorUtil.launchState({
                        Logger.d(TAG, "adRevenueReceived for interstitial")
                        val data = AdmobFunctionality.getAdInfoFromAdObj(interstitialAd?.getResponseInfo())
                        Logger.d(TAG, "adRevenueReceived value:" + adValue.getValueMicros() + " " + adValue.getCurrencyCode() + " " + adValue.getPrecisionType())
                        // The SDK reports value in micros, so dividing by one million gives
                        // currency units; for example, 2500 micros becomes 0.0025.
                        interstitialController.onRevenuePaid(
                            adUnitName, adValue.getValueMicros().toDouble() / 1000000,
                            data
                        )
                    })
                }
            }
            return revenueCallbacks!!
        }

    /**
     * Destroy interstitial ad and clean up all resources
     */
    fun destroyInterstitialAd() {
        Logger.d(TAG, "admob: interstitial: destroyInterstitialAd")

        // Only the ad teardown is posted to the UI thread and runs later. If there is no activity,
        // the !! throws, the catch below runs, and the same teardown happens directly on the
        // current thread.
        try {
            // Post cleanup to UI thread
            AdmonMediationSettings.instance.activity!!.runOnUiThread(Runnable {
                // Clean up callbacks first
                val ad = interstitialAd
                if (ad != null) {
                    ad.fullScreenContentCallback = null
                    ad.onPaidEventListener = null
                }

                // Then set the ad to null
                interstitialAd = null
            })
        } catch (e: Exception) {
            Logger.e(TAG, "admob: interstitial: Error during destroy, forcing cleanup", e)
            // Fallback cleanup even if UI thread operation fails
            try {
                // In this fallback the listeners are detached from the ad before the reference is
                // dropped, the same order the UI-thread path uses.
                val ad = interstitialAd
                if (ad != null) {
                    ad.fullScreenContentCallback = null
                    ad.onPaidEventListener = null
                }
                interstitialAd = null
            } catch (cleanupError: Exception) {
                Logger.d(TAG, "admob: interstitial: Critical cleanup error: " + cleanupError.message)
            }
        }

        // Clear all callback references
        loadCallbacks = null
        // These fields are cleared on the calling thread right away, possibly before the posted
        // runnable has detached the old listeners from the ad.
        displayCallbacks = null
        revenueCallbacks = null

        // Reset state flags
        isLoaded = false
        // The flags reset before this method returns, so isInterstitialLoaded reports false at
        // once even though the ad reference may still be set until the UI runnable runs.
        isCurrentlyBeingShown = false

        // Suggest garbage collection
        System.gc()
    }

    /**
     * Check if Interstitial ad is loaded and ready.
     *
     * @return True if ready, else false.
     */
    fun isInterstitialLoaded(): Boolean {
        // Only the flag is reported here; the ad reference is not checked, although
        // showInterstitialAd checks both.
        return isLoaded
    }

    /**
     * Load Admob interstitial Ad
     */
    fun loadInterstitialAd(adUnit: AdUnit?): Boolean {
        // A true result means only that the request was posted to the UI thread; success or
        // failure arrives later through the load callback. False means there was no activity,
        // adUnit was null, or posting threw an exception.
        try {
            val activity = AdmonMediationSettings.instance.activity

            if (activity == null) {
                return false
            }

            if (adUnit == null) {
                Logger.d(TAG, "admob: interstitial: adUnitId is empty, returning. : " + adUnitName)
                return false
            }

            activity.runOnUiThread(Runnable {
                // The request carries the unit's cpmFloor and name; how consent parameters are
                // added is decided inside AdmobFunctionality.
                val adRequest = AdmobFunctionality.createAdRequestWithConsentParams(adUnit.cpmFloor, adUnitName).build()

                // Destroy any existing ad before loading new one
                destroyInterstitialAd()

                // Because the destroy above just cleared loadCallbacks, loadCallbacksObj builds a
                // fresh callback object for this request.
                InterstitialAd.load(activity, adUnit.adUnitId, adRequest, loadCallbacksObj)
            })
            return true
        } catch (e: Exception) {
            // If posting to the UI thread throws, the model is reset before reporting failure, so
            // no stale ready state remains.
            destroyInterstitialAd()
            Logger.d(TAG, "admob: interstitial: error - " + e.message)
            return false
        }
    }

    /**
     * Show Admob interstitial Ad
     */
    fun showInterstitialAd(): Boolean {
        Logger.d(TAG, "admob: interstitial: gotShowCall to interstitial: " + adUnitName)

        // Both ad conditions are needed: isLoaded can be true while a posted teardown has yet to
        // null the ad, and the reverse can also happen. An ad already posted or on screen is not
        // shown again.
        if (interstitialAd == null || !isLoaded || isCurrentlyBeingShown) {
            return false
        }

        try {
            val activity = AdmonMediationSettings.instance.activity


            if (activity == null) {
                return false
            }

            // The method returns true once the show is posted, before the ad appears. Exceptions
            // inside the runnable only log and tear down, and later display failures come through
            // onAdFailedToShowFullScreenContent.
            isCurrentlyBeingShown = true
            activity.runOnUiThread(Runnable {
                try {
                    System.gc()
                    Logger.d(TAG, "admob: interstitial: showing interstitial ad")
                    // The field is copied to a local because a concurrent teardown could null it
                    // between the check and the call.
                    val ad = interstitialAd
                    if (ad != null) {
                        ad.show(activity)
                    }

                    // Set showing state
                    isCurrentlyBeingShown = true
                } catch (e: Exception) {
                    Logger.d(TAG, "admob: interstitial: gotShowCall to interstitial: exception: " + e)
                    destroyInterstitialAd() // Clean up on error
                }
            })
            return true
        } catch (e: Exception) {
            // This outer catch covers failures before the runnable is posted; the method returns
            // false only in this case, when there is no ad or activity, or when a show is pending.
            Logger.d(TAG, "admob: interstitial: gotShowCall to interstitial: exception " + e)
            destroyInterstitialAd() // Clean up on error
            return false
        }
    }

    companion object {
        /**
         * Every log line from this class uses this shared tag.
         */
        private const val TAG = "MultiMediation:"
    }
}
