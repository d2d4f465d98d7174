/*
 * Keeps one MaxBannerModel per ad unit name and sends banner load, show and hide requests to it.
 * Every banner lifecycle event is passed on to the shared MaxAds. loadBannerAd creates the models
 * lazily, so showAd and hideBannerAd return false for a name that was never loaded. When a load
 * completes, onAdLoaded may call showAd at once if auto-refresh is on and that unit is the one in
 * view. The control methods catch exceptions, log them and return false instead of throwing.
 */
package `in`.mellavo.admon.adSources.max.banner

import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.Logger
import java.util.LinkedHashMap

internal class MaxBannerController(private val maxAds: MaxAds, private val decisionMaker: MultiMediationDecisionMaker) {
    // G L O B A L   V A R I A B L E S

    private val bannerAds: MutableMap<String, MaxBannerModel> = LinkedHashMap()

    //EVENT HANDLERS
    fun onAdLoaded(
        adUnitName: String,
        ad: AdData,
        bidValue: Double
    ) {
        maxAds.onAdLoaded(adUnitName, ad, bidValue)
        // Auto-show needs two things: refresh is enabled, and the loaded unit is the one the
        // placement controller reports in view. Loads for other units only update MaxAds and wait
        // for an explicit showAd.
        if(decisionMaker.getBannerAdModel().shouldAutoRefreshBanners() && decisionMaker.getBannerPlacementController().adUnitNameInView == adUnitName){
            val adUnitBanner = decisionMaker.getAdUnitForAdUnitName(adUnitName)
            // If the decision maker no longer resolves the name to an AdUnit, the loaded banner
            // stays unshown.
            if (adUnitBanner == null) return
            showAd(adUnitBanner)
        }
    }

    fun onAdFailedToLoad(
        adUnitName: String,
        errorString: String
    ) {
        maxAds.onAdFailedToLoad(adUnitName, errorString)
    }

    fun onAdImpression(adUnitName: String, ad: AdData, bidValue: Double){
        maxAds.onAdImpression(adUnitName, ad, bidValue)
    }


    fun onAdOpened(
        adUnitName: String,
        ad: AdData
    ) {
        // The AdData argument is dropped here; MaxAds receives only the unit name for this event.
        maxAds.onAdOpened(adUnitName)
    }

    fun onAdDisplayFailed(adUnitName: String, error: String){
        maxAds.onAdDisplayFailed(adUnitName, error)
    }

    fun onAdClicked(adUnitName: String){
        maxAds.onAdClicked(adUnitName)
    }

    fun onAdClosed(adUnitName: String){
        maxAds.onAdClosed(adUnitName)
    }

    // END EVENT HANDLERS

    // C O N T R O L   M E T H O D S

    fun loadBannerAd(adUnit: AdUnit): Boolean {
        Logger.d("MultiMediation:", "max: banner: sending load call: "+adUnit.name)
        try {
            // Reusing the existing model means a reload never creates a second model for the same
            // unit name.
            var model = bannerAds[adUnit.name]
            if (model == null) {
                model = MaxBannerModel(this, maxAds, adUnit.name)
            }

            ExternalCustomAdapterController.instance.processLoadAdEvent(adUnit.adUnitId, MediationConstants.AD_TYPE_BANNER);
            // The model is stored before its load call, so showAd can find it even when that call
            // returns false or throws.
            bannerAds[adUnit.name] = model
            // The result is the model's report on starting the load, not whether an ad has
            // arrived.
            return model.loadBannerAd(adUnit)
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exeption occurred", e)
        }

        return false
    }

    fun showAd(adUnit: AdUnit): Boolean {
        try {
            Logger.d("MultiMediation:", "max: banner: showAd: " + adUnit.name)
            // No model means no load was ever requested for this name.
            val model = bannerAds[adUnit.name] ?: return false
            if (model.isBannerLoaded()) {
                // Lowercasing makes the substring check ignore case, so a network name of
                // "PSMaxCustomAdapter" also matches.
                val loadedNetwork = adUnit.loadedNetwork.lowercase()
                if (loadedNetwork.contains("psmaxcustomadapter")) {
                    ExternalCustomAdapterController.instance.sendBannerShowCall();
                }
                val showAdStatus = model.showBannerAd(decisionMaker.getBannerAdModel().shouldAutoRefreshBanners())
                Logger.d(
                    "MultiMediation:",
                    "banner: maxBannerController: showAdStatus: $showAdStatus, " +
                            adUnit.name
                )
                return showAdStatus
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exeption occurred", e)
        }

        // Reached when a model exists but its banner is not loaded, or after an exception.
        return false
    }

    // END CONTROL METHODS

    // U T I L   M E T H O D S
    fun hideBannerAd(adUnitName: String): Boolean {
        try {
            // Returns true whenever a model exists for the name, whether or not the banner was
            // visible.
            val bannerModel = bannerAds[adUnitName] ?: return false
            bannerModel.hideBannerAd()
            return true
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exeption occurred", e)
        }
        return false
    }

    // END UTIL METHODS
}
