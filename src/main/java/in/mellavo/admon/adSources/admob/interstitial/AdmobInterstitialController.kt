/*
 * Routes AdMob interstitial load and show requests for each ad unit to one of two per-unit
 * handlers, picked by whether AdmobAds marks the unit as preload, and relays every lifecycle
 * callback back to AdmobAds. Handlers are cached by unit name in two maps, so repeated loads reuse
 * one object and a later show finds the one that loaded. Preload loads run on the default
 * executor, while regular loads run on the calling thread. Closing any ad starts an initial load
 * for every preload controller that has not yet sent one.
 */
package `in`.mellavo.admon.adSources.admob.interstitial

import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.AdmobAds
import `in`.mellavo.admon.adSources.admob.interstitial.preload.AdmobPreloadInterstitialController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

class AdmobInterstitialController(private val admobAds: AdmobAds) {
    /**
     * Keyed by ad unit name; an entry is created on the first load for that name and is never
     * removed here.
     */
    private val interstitialAds = mutableMapOf<String, AdmobInterstitialModel>()
    private val preloadInterstitialAds = mutableMapOf<String, AdmobPreloadInterstitialController>()

    fun loadInterstitialAd(adUnit: AdUnit, requestReason: String): Boolean {
        Logger.d("MultiMediation:", "admob: interstitial: sending load call: " + adUnit.name)

        try {
            if (admobAds.isPreloadAdUnit(adUnit.name)) {
                // An existing controller is reused, so storing it again below only changes the map
                // on the first load for this name.
                var admobPreloadInterstitialController = preloadInterstitialAds[adUnit.name]
                if (admobPreloadInterstitialController == null) {
                    admobPreloadInterstitialController = AdmobPreloadInterstitialController(this, adUnit.name)
                }
                preloadInterstitialAds[adUnit.name] = admobPreloadInterstitialController
                // The load is launched asynchronously, so true means only that it was dispatched;
                // its outcome arrives later through onAdLoaded or onAdFailedToLoad.
                ExecutorUtil.launchDefault({ admobPreloadInterstitialController.loadInterstitialAd(requestReason) })
                return true
            } else {
                var admobInterstitialModel = interstitialAds[adUnit.name]
                if (admobInterstitialModel == null) {
                    admobInterstitialModel = AdmobInterstitialModel(this, adUnit.name)
                }
                interstitialAds[adUnit.name] = admobInterstitialModel
                // Runs on the caller's thread, unlike the preload branch, so exceptions it throws
                // synchronously are caught below.
                admobInterstitialModel.loadInterstitialAd(adUnit)
                return true
            }
        } catch (e: Exception) {
            // Any exception in picking, creating or calling a handler is logged and reported as
            // false instead of being thrown to the caller.
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    fun onAdClicked(adUnitName: String) {
        admobAds.onAdClicked(adUnitName)
    }

    fun onAdClosed(adUnitName: String) {
        admobAds.onAdClosed(adUnitName)
        // Every cached preload controller is checked, not only the one for adUnitName; for
        // example, closing an ad on unit A also starts the first load for unit B if B's
        // initialLoadRequestSent is still false.
        for (key in preloadInterstitialAds.keys) {
            val preloadInterstitialController = preloadInterstitialAds[key]

            if (preloadInterstitialController != null && !preloadInterstitialController.initialLoadRequestSent) {
                ExecutorUtil.launchDefault({ preloadInterstitialController.loadInterstitialAd("initial_request") })
            }
        }
    }

    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        admobAds.onAdDisplayFailed(adUnitName, errorString)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        admobAds.onAdFailedToLoad(adUnitName, errorString)
    }

    fun onAdImpression(adUnitName: String, adData: AdData) {
        admobAds.onAdImpression(adUnitName, adData)
    }

    fun onAdLoaded(adUnitName: String, adData: AdData) {
        Logger.d("MultiMediation:", "admobInterController: interstitial: onAdLoaded")

        admobAds.onAdLoaded(adUnitName, adData)
    }

    fun onAdOpened(adUnitName: String, adData: AdData) {
        admobAds.onAdOpened(adUnitName, adData)
    }

    fun onRevenuePaid(adUnitName: String, revenue: Double, adData: AdData) {
        admobAds.onRevenuePaid(adUnitName, revenue, adData)
    }

    fun showAd(adUnit: AdUnit): Boolean {
        Logger.d("MultiMediation:", "admob: interstitialController: showAd: " + adUnit.name)

        try {
            if (admobAds.isPreloadAdUnit(adUnit.name)) {
                // A preload unit with no cached controller returns false here without checking the
                // regular map.
                val admobPreloadInterstitialController = preloadInterstitialAds[adUnit.name] ?: return false
                if (admobPreloadInterstitialController.isInterstitialLoaded) {
                    Logger.d("MultiMediation:", "admob: interstitialController: sending show call to interstitialModel")

                    val showAd = admobPreloadInterstitialController.showAd()

                    Logger.d("MultiMediation:", "admob: interstitialController: showAd: $showAd, " + adUnit.name)
                    return showAd
                }
            }
            // A preload unit whose preloaded ad is not ready falls back to the regular model
            val admobInterstitialModel = interstitialAds[adUnit.name] ?: return false
            if (admobInterstitialModel.isInterstitialLoaded()) {
                Logger.d("MultiMediation:", "admob: interstitialController: sending show call to interstitialModel")

                // The model's own result is returned unchanged; an unloaded model skips this and
                // ends at the final false.
                val showInterstitialAd = admobInterstitialModel.showInterstitialAd()

                Logger.d("MultiMediation:", "admob: interstitialController: showAd: $showInterstitialAd, " + adUnit.name)
                return showInterstitialAd
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }
}
