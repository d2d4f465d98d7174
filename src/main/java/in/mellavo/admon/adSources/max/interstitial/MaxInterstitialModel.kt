/*
 * One MAX interstitial for one ad unit name. Loads go through Amazon APS first when APS is on for
 * interstitials; the revenue callback is the impression.
 */
package `in`.mellavo.admon.adSources.max.interstitial

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.adSources.max.networks.MaxMediationAPS
import `in`.mellavo.admon.adSources.max.networks.MaxMediationAPSInterstitials
import `in`.mellavo.admon.model.adUnitModel.AdUnit

/**
 * It is the listener of its own MaxInterstitialAd, and reports every event to the controller under
 * adUnitName.
 */
internal class MaxInterstitialModel(
    private val interstitialController: MaxInterstitialController,
    private val maxAds: MaxAds,
    private val adUnitName: String
) : MaxAdListener {
    private var interstitialAd: MaxInterstitialAd? = null

    private fun adData(ad: MaxAd) = AdData(ad.networkName, ad.networkPlacement, ad.adReviewCreativeId)

    /**
     * Unlike the banner, this runs on the caller's thread. It returns true once the load is sent
     * and false only when there is no activity. A change of adUnitId destroys the old ad before a
     * new one is built, and the outcome arrives through onAdLoaded or onAdLoadFailed.
     */
    fun loadInterstitialAd(adUnit: AdUnit): Boolean {
        val activity = AdmonMediationSettings.instance.activity ?: return false
        var ad = interstitialAd
        if (ad == null || ad.adUnitId != adUnit.adUnitId) {
            ad?.destroy()
            ad = MaxInterstitialAd(adUnit.adUnitId, activity)
            ad.setListener(this)
            ad.setRevenueListener { maxAd -> interstitialController.onAdImpression(adUnitName, adData(maxAd), maxAd.revenue) }
            interstitialAd = ad
        }
        if (MaxMediationAPS.instance.isAmazonVIAdsEnabled) {
            MaxMediationAPSInterstitials.instance.getAmazonVideoInterstitialBids(ad)
        } else {
            ad.loadAd()
        }
        return true
    }

    /**
     * Readiness comes straight from MAX's isReady. No separate flag is kept.
     */
    fun isInterstitialLoaded(): Boolean = interstitialAd?.isReady == true

    /**
     * True means the show was requested. A failure after that comes back through
     * onAdDisplayFailed. adUnitName is passed to MAX as the placement.
     */
    fun showInterstitialAd(): Boolean {
        val ad = interstitialAd ?: return false
        if (!ad.isReady) return false
        ad.showAd(adUnitName)
        return true
    }

    /**
     * After this, the next loadInterstitialAd builds a fresh MaxInterstitialAd.
     */
    fun destroyInterstitialAd() {
        interstitialAd?.destroy()
        interstitialAd = null
    }

    override fun onAdLoaded(ad: MaxAd) = interstitialController.onAdLoaded(adUnitName, adData(ad), ad.revenue)
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) = interstitialController.onAdFailedToLoad(adUnitName, error.message)
    /**
     * Nothing is sent on display, because the impression comes from the revenue listener.
     */
    override fun onAdDisplayed(ad: MaxAd) {}
    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) = interstitialController.onAdDisplayFailed(adUnitName, error.message)
    override fun onAdClicked(ad: MaxAd) = interstitialController.onAdClicked(adUnitName)
    override fun onAdHidden(ad: MaxAd) = interstitialController.onAdClosed(adUnitName)
}
