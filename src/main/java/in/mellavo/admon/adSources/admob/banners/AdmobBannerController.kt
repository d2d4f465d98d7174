/*
 * Keeps one AdmobBannerModel per ad unit name and routes load, show and hide calls to it, creating
 * the model on the first load and reusing it after that. When banner caching is eligible, a load
 * first swaps the unit's adUnitId for a ceiling-based one taken from AbInfra. The models report
 * their events back here, and each event is forwarded to AdmobAds under the same name. A finished
 * load can trigger a show straight away when auto-refresh is on and the unit is the one in view.
 * Public calls catch exceptions, log them and return false.
 */
package `in`.mellavo.admon.adSources.admob.banners

import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.AdmobAds
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.abInfra.AbInfra
import `in`.mellavo.admon.util.Logger

private const val TAG = "MultiMediation:"

class AdmobBannerController(
    private val admobAds: AdmobAds,
    private val decisionMaker: MultiMediationDecisionMaker
) {

    /**
     * Keyed by adUnit.name rather than adUnitId, so a ceiling swap of the ID still finds the same
     * model and its views.
     */
    private val bannerAds: MutableMap<String, AdmobBannerModel> = mutableMapOf()

    private fun getUpdatedAdUnitId(adUnit: AdUnit): String {
        return adUnit.adUnitId
    }

    /**
     * Picks the smallest ceiling key above cpmCeil, or the highest key if none is above it.
     * Example: with keys 1.0, 2.0 and 5.0, a cpmCeil of "1.5" gives the unit for 2.0 and "6" gives
     * the unit for 5.0. Non-numeric input, "no_ceil" and an empty map all fall back to
     * defaultAdUnit. Missing AbInfra info or any exception keeps the current adUnitId.
     */
    private fun getUpdatedAdUnitIdForCeil(adUnitModel: AdUnit): String {
        try {
            val abInfraAdUnitInfo = AbInfra.instance.getPlacementsInfoForAdUnit(adUnitModel.name)
                ?: return adUnitModel.adUnitId

            val adUnitId = when {
                adUnitModel.ceilType == "no_ceil" -> abInfraAdUnitInfo.defaultAdUnit
                abInfraAdUnitInfo.ceilAdUnits.isEmpty() -> abInfraAdUnitInfo.defaultAdUnit
                else -> {
                    val cpmInt = adUnitModel.cpmCeil.toDoubleOrNull()
                    if (cpmInt == null) {
                        abInfraAdUnitInfo.defaultAdUnit
                    } else {
                        // Pick the smallest ceil above the current one, else the highest available
                        val cpmOptions = abInfraAdUnitInfo.ceilAdUnits.keys.filter { it > cpmInt }
                        val closestCpm = cpmOptions.minOrNull() ?: abInfraAdUnitInfo.ceilAdUnits.keys.maxOrNull()
                        closestCpm?.let{abInfraAdUnitInfo.ceilAdUnits[it]} ?: abInfraAdUnitInfo.defaultAdUnit
                    }
                }
            }
            // Any result equal to defaultAdUnit calls setNoCeil on the AdUnit, even when a ceiling
            // entry happens to map to the default ID.
            if (adUnitId == abInfraAdUnitInfo.defaultAdUnit) {
                adUnitModel.setNoCeil()
            }
            return adUnitId
        } catch (e: Exception) {
            Logger.e(TAG, "banner: exception in getUpdatedAdUnitIdForCeil", e)
            return adUnitModel.adUnitId
        }
    }

    /**
     * The try wraps the whole loop, so an exception from one model stops the remaining models from
     * being hidden.
     */
    private fun hideAllBannerAdViews() {
        try {
            bannerAds.forEach { (_, bannerAdModel) ->
                bannerAdModel.hideBannerAd()
            }
        } catch (e: Exception){
            Logger.e(TAG, "Exception occurred" , e)
        }
    }

    /**
     * Returns false when no model exists for the name, so it only reaches units that have been
     * loaded at least once.
     */
    fun hideBannerAd(adUnitName: String): Boolean {
        try {
            val bannerAdModel = bannerAds[adUnitName] ?: return false
            bannerAdModel.hideBannerAd()
            return true
        } catch (e: Exception){
            Logger.e(TAG, "Exception occurred" , e)
            return false
        }
    }

    /**
     * Writes the new ID onto the AdUnit before passing it on, and the model compares this ID
     * against its current view. The result is the model's, which is true as soon as the load is
     * posted.
     */
    fun loadBannerAd(adUnit: AdUnit): Boolean {
        Logger.d(TAG, "banner: admobBannerController: sending load call: " + adUnit.name)
        try {
            if (decisionMaker.getBannerPlacementController().bannerCaching.isPcbEligible()) {
                val adUnitIdToUse = getUpdatedAdUnitIdForCeil(adUnit)
                Logger.d(TAG, "banner: updated adUnitId after Ceil is: $adUnitIdToUse")
                adUnit.adUnitId = adUnitIdToUse
            }
            var bannerAdModel = bannerAds[adUnit.name]
            if (bannerAdModel == null) {
                bannerAdModel = AdmobBannerModel(this, adUnit.name)
            }
            bannerAds[adUnit.name] = bannerAdModel
            return bannerAdModel.loadBannerAd(adUnit)
        } catch (e: Exception) {
            Logger.e(TAG, "Exception occurred" , e)
            return false
        }
    }

    fun onAdClicked(adUnitName: String) {
        admobAds.onAdClicked(adUnitName)
    }

    fun onAdClosed(adUnitName: String) {
        admobAds.onAdClosed(adUnitName)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        admobAds.onAdFailedToLoad(adUnitName, errorString)
    }

    fun onAdImpression(adUnitName: String, adData: AdData) {
        admobAds.onAdImpression(adUnitName, adData)
    }

    /**
     * Shows only when auto-refresh is on and this name is the one in view. The showAd call hides
     * every other banner first.
     */
    fun onAdLoaded(adUnitName: String, adData: AdData) {
        admobAds.onAdLoaded(adUnitName, adData)
        if (decisionMaker.getBannerAdModel().shouldAutoRefreshBanners() && decisionMaker.getBannerPlacementController().adUnitNameInView == adUnitName) {
            val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return
            showAd(adUnit)
        }
    }

    fun onAdOpened(adUnitName: String, adData: AdData) {
        admobAds.onAdOpened(adUnitName, adData)
    }

    fun onRevenuePaid(adUnitName: String, revenue: Double, adData: AdData) {
        admobAds.onRevenuePaid(adUnitName, revenue, adData)
    }

    /**
     * Every banner is hidden before the loaded check. If the requested unit has not loaded,
     * nothing is left on screen and the result is false.
     */
    fun showAd(adUnit: AdUnit): Boolean {
        try {
            Logger.d(TAG, "banner: admobBannerController: showAd: " + adUnit.name)
            val bannerAdModel = bannerAds[adUnit.name] ?: return false
            hideAllBannerAdViews()
            if (bannerAdModel.isBannerLoaded()) {
                val showAdStatus = bannerAdModel.showBannerAd()
                Logger.d(TAG, "banner: admobBannerController: showAdStatus: $showAdStatus, " + adUnit.name)
                return showAdStatus
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Exception occurred" , e)
        }
        return false
    }
}
