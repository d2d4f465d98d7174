/*
 * Routes AdMob rewarded load and show requests to one AdmobRewardedModel per ad unit name and
 * relays every lifecycle callback back to AdmobAds.
 */
package `in`.mellavo.admon.adSources.admob.rewarded

import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.AdmobAds
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger

class AdmobRewardedController(private val admobAds: AdmobAds) {
    /**
     * Keyed by ad unit name. A model is created on first load and reused afterwards, so each unit
     * keeps one model.
     */
    private val rewardedAds = mutableMapOf<String, AdmobRewardedModel>()

    fun loadRewardedAd(adUnit: AdUnit): Boolean {
        Logger.d("MultiMediation:", "admob: rewarded: sending load call: " + adUnit.name)
        val model = rewardedAds.getOrPut(adUnit.name) { AdmobRewardedModel(this, adUnit.name) }
        return model.loadRewardedAd(adUnit)
    }

    fun showAd(adUnit: AdUnit): Boolean {
        // A unit that was never loaded has no model, so show returns false without creating one.
        val model = rewardedAds[adUnit.name] ?: return false
        // Also false while the model has no loaded ad; otherwise the model's own show result is
        // returned.
        if (!model.isRewardedAdLoaded()) return false
        return model.showRewardedAd()
    }

    fun onAdLoaded(adUnitName: String, adData: AdData) = admobAds.onAdLoaded(adUnitName, adData)
    fun onAdFailedToLoad(adUnitName: String, errorString: String) = admobAds.onAdFailedToLoad(adUnitName, errorString)
    fun onAdClosed(adUnitName: String) = admobAds.onAdClosed(adUnitName)
    fun onAdDisplayFailed(adUnitName: String, errorString: String) = admobAds.onAdDisplayFailed(adUnitName, errorString)
    fun onAdOpened(adUnitName: String, adData: AdData) = admobAds.onAdOpened(adUnitName, adData)
    fun onAdClicked(adUnitName: String) = admobAds.onAdClicked(adUnitName)
    fun onAdImpression(adUnitName: String, adData: AdData) = admobAds.onAdImpression(adUnitName, adData)
    fun onRevenuePaid(adUnitName: String, revenue: Double, adData: AdData) = admobAds.onRevenuePaid(adUnitName, revenue, adData)
    /**
     * The integer reward amount is widened to Double for AdmobAds, so 10 becomes 10.0.
     */
    fun onUserEarnedReward(adUnitName: String, amount: Int, type: String) =
        admobAds.onUserEarnedReward(adUnitName, amount.toDouble(), type)
}
