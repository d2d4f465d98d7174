/*
 * Keeps one MaxInterstitialModel per ad unit name, creating it on the first load and reusing it
 * afterwards. Interstitial lifecycle events are passed on to the shared MaxAds. A failed load, a
 * failed display or a close first tells the stored model to destroy its ad and only then notifies
 * MaxAds. The map entry itself stays, so the next loadInterstitialAd reuses the same model. showAd
 * and loadInterstitialAd log any exception and return false.
 */
package `in`.mellavo.admon.adSources.max.interstitial

import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger
import java.util.LinkedHashMap

internal class MaxInterstitialController(private val maxAds: MaxAds) {
    // G L O B A L   V A R I A B L E S
    private val interstitialAds: MutableMap<String, MaxInterstitialModel> = LinkedHashMap()

    // EVENT HANDLERS
    fun onAdLoaded(adUnitName: String, ad: AdData, bidValue: Double) {
        Logger.d("MultiMediation:", "admobInterController: interstitial: onAdLoaded")
        maxAds!!.onAdLoaded(adUnitName, ad, bidValue)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        // The model's ad is destroyed before MaxAds hears of the failure, so by then the unit
        // holds no loaded ad.
        destroyInterstitialAd(adUnitName)
        maxAds!!.onAdFailedToLoad(adUnitName, errorString)
    }

    fun onAdImpression(adUnitName: String, ad: AdData, bidValue: Double) {
        maxAds!!.onAdImpression(adUnitName, ad, bidValue)
    }

    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        destroyInterstitialAd(adUnitName)
        maxAds!!.onAdDisplayFailed(adUnitName, errorString)
    }

    fun onAdClicked(adUnitName: String) {
        maxAds!!.onAdClicked(adUnitName)
    }

    fun onAdClosed(adUnitName: String) {
        destroyInterstitialAd(adUnitName)
        maxAds!!.onAdClosed(adUnitName)
    }

    // END EVENT HANDLERS
    // C O N T R O L   M E T H O D S
    fun showAd(adUnit: AdUnit): Boolean {
        try {
            Logger.d("MultiMediation:", "max: interstitialController: showAd: " + adUnit.name)
            // Returns false when no load was ever requested for this unit name.
            val interstitialFullScreenModel = interstitialAds[adUnit.name]
                ?: return false
            // A model that exists but has not finished loading returns false without trying to
            // show.
            if (interstitialFullScreenModel.isInterstitialLoaded()) {
                Logger.d(
                    "MultiMediation:",
                    "max: interstitialController: sending show call to interstitialModel"
                )
                val showAdStatus = interstitialFullScreenModel.showInterstitialAd()
                Logger.d(
                    "MultiMediation:",
                    "max: interstitialController: showAd: $showAdStatus, " + adUnit.name
                )
                return showAdStatus
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    fun loadInterstitialAd(adUnit: AdUnit): Boolean {
        try {
            Logger.d(
                "MultiMediation:",
                "max: interstitialController: sending load call: " + adUnit.name
            )
            var interstitialFullScreenModel = interstitialAds[adUnit.name]
            if (interstitialFullScreenModel == null) {
                interstitialFullScreenModel = MaxInterstitialModel(this, maxAds, adUnit.name)
            }
            // Stored before the load event and the load call, so a later showAd finds the model
            // even if the load returns false.
            interstitialAds[adUnit.name] = interstitialFullScreenModel
            ExternalCustomAdapterController.instance.processLoadAdEvent(
                adUnit.adUnitId, MediationConstants.AD_TYPE_INTERSTITIAL
            )
            // Returns the model's own result for starting the load, not whether an ad has arrived.
            return interstitialFullScreenModel.loadInterstitialAd(adUnit)
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            return false
        }
    }

    // END CONTROL METHODS
    private fun destroyInterstitialAd(adUnitName: String) {
        // A missing model is a no-op, yet the destroyed message is still logged. Exceptions from
        // the model are logged and not rethrown, so the caller's notification to MaxAds still
        // runs.
        try {
            val interstitial = interstitialAds[adUnitName]
            interstitial?.destroyInterstitialAd()
            Logger.d(
                "MultiMediation:",
                "max: interstitialController: destroyed interstitial ad: " + adUnitName
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "interstitial: max", e)
        }
    }
}
