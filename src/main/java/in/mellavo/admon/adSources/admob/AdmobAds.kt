/*
 * Connects the Admob network to the multi-mediation decision maker. Load and show calls are routed
 * by ad type to interstitial, banner and rewarded controllers, which are created when first
 * needed. The controllers' lifecycle events come back through the on* methods and are passed to
 * the decision maker with network id 5. Every load, show, hide and debugger call first checks that
 * the shared SDK wrapper reports it is initialized, so initialize() must have run first. Load and
 * impression revenue are CPM values divided by 1000 to give a per-impression amount.
 */
package `in`.mellavo.admon.adSources.admob

import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.banners.AdmobBannerController
import `in`.mellavo.admon.adSources.admob.interstitial.AdmobInterstitialController
import `in`.mellavo.admon.adSources.admob.rewarded.AdmobRewardedController
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

// Ad types: 1 = interstitial, 2 = banner, 3 = rewarded; 5 is the Admob network id.
class AdmobAds(private val decisionMaker: MultiMediationDecisionMaker) {
    /**
     * Each controller is built by its getter on first use and then reused, so an instance holds at
     * most one of each.
     */
    private var admobInterstitialController: AdmobInterstitialController? = null
    private var admobBannerController: AdmobBannerController? = null
    private var admobRewardedController: AdmobRewardedController? = null

    /**
     * The unit's cpm at its show call, by name; the decision maker clears the unit's revenue right
     * after a show, before the impression arrives.
     */
    private val shownAdCpm = HashMap<String, Double>()

    fun getAdmobInterstitialController(): AdmobInterstitialController {
        if (admobInterstitialController == null) {
            admobInterstitialController = AdmobInterstitialController(this)
        }
        return admobInterstitialController!!
    }

    fun getAdmobBannerController(): AdmobBannerController {
        if (admobBannerController == null) {
            admobBannerController = AdmobBannerController(this, decisionMaker)
        }
        return admobBannerController!!
    }

    fun getAdmobRewardedController(): AdmobRewardedController {
        if (admobRewardedController == null) {
            admobRewardedController = AdmobRewardedController(this)
        }
        return admobRewardedController!!
    }

    /**
     * Consent is set before the SDK init call, and it is read from the singleton decision maker
     * rather than the constructor's. True only means the init call returned without throwing; any
     * exception gives false.
     */
    fun initialize(): Boolean {
        try {
            setUserConsentStatus(MultiMediationDecisionMaker.instance.consentStatus)
            val initCallback = AdmobInitCallback(decisionMaker)
            getAdmobFunctionality().initializeGoogleSdk(initCallback)
            return true
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    fun setUserConsentStatus(consentStatus: Boolean) {
        AdmobFunctionality.setConsentStatus(consentStatus)
    }

    /**
     * This is a case-insensitive substring test, so "rv_preload" and "PreInter" both count as
     * preload units.
     */
    fun isPreloadAdUnit(adUnitName: String): Boolean {
        val adName = adUnitName.uppercase()
        return adName.contains("PRE")
    }

    fun hideBanner(adUnitName: String): Boolean {
        if (!getAdmobFunctionality().initializationStatus) {
            return false
        }
        Logger.d("MultiMediation:", "admobAds: hideBanner: $adUnitName")
        return getAdmobBannerController().hideBannerAd(adUnitName)
    }

    /**
     * An uninitialized SDK or an ad type other than 1, 2 or 3 returns false without loading.
     * requestReason reaches only the interstitial controller.
     */
    fun requestAdUnit(adUnit: AdUnit, requestReason: String): Boolean {
        if (!getAdmobFunctionality().initializationStatus) {
            return false
        }
        Logger.d("MultiMediation:", "admobAds: loadAdUnit: " + adUnit.name)
        when (adUnit.mediationAdType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> return getAdmobInterstitialController().loadInterstitialAd(adUnit, requestReason)
            MediationConstants.AD_TYPE_BANNER -> return getAdmobBannerController().loadBannerAd(adUnit)
            MediationConstants.AD_TYPE_REWARDED -> return getAdmobRewardedController().loadRewardedAd(adUnit)
        }
        return false
    }

    /**
     * Uses the same type routing and initialization check as requestAdUnit.
     */
    fun showAd(adUnit: AdUnit): Boolean {
        if (!getAdmobFunctionality().initializationStatus) {
            return false
        }
        Logger.d("MultiMediation:", "admobAds: showAdUnit: " + adUnit.name)
        shownAdCpm[adUnit.name] = adUnit.cpm
        when (adUnit.mediationAdType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> return getAdmobInterstitialController().showAd(adUnit)
            MediationConstants.AD_TYPE_BANNER -> return getAdmobBannerController().showAd(adUnit)
            MediationConstants.AD_TYPE_REWARDED -> return getAdmobRewardedController().showAd(adUnit)
        }
        return false
    }

    fun showMediationDebugger() {
        if (!getAdmobFunctionality().initializationStatus) {
            return
        }
        Logger.d("MultiMediation:", "admobAds: showMediationDebugger")
        getAdmobFunctionality().showMediationDebugger()
    }

    /**
     * Estimates load revenue from the unit's floor CPM. When a load bucket was recorded, the floor
     * is scaled by a multiplier for that placement. For example, cpmFloor 2.0 with a multiplier of
     * 1.5 becomes 3.0, which is reported as 0.003.
     */
    fun onAdLoaded(adUnitName: String, adData: AdData) {
        Logger.d("MultiMediation:", "admobAds: onAdLoaded: $adUnitName")
        // An unknown unit name returns early, so no load is reported for it.
        val adUnit: AdUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return
        var revenue: Double = adUnit.cpmFloor.toDouble()
        var preloadAd = false
        if (isPreloadAdUnit(adUnitName)) {
            preloadAd = true
        }
        val bucketIndex = adUnit.loadBucketIndex
        // A bucket index of -1 skips scaling, and banners (type 2) are never scaled.
        if (bucketIndex != -1) {
            when (adUnit.mediationAdType) {
                // Only the interstitial multiplier looks at whether the unit is a preload unit.
                MediationConstants.AD_TYPE_INTERSTITIAL -> revenue = revenue * decisionMaker.getInterstitialPlacementController().getAdmobFloorFixMultiplier(bucketIndex, preloadAd)
                MediationConstants.AD_TYPE_REWARDED -> revenue = revenue * decisionMaker.getRewardedPlacementController().getAdmobFloorFixMultiplier(bucketIndex)
            }
        }
        // The creative id fills both of the creative id slots.
        decisionMaker.updateAdInfo(adUnitName, adData.networkName, adData.networkPlacement, adData.creativeId, adData.creativeId, null)
        // The division comes after scaling, so the multiplier acts on the CPM value.
        revenue /= 1000
        decisionMaker.onAdLoaded(5, adUnitName, revenue)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        Logger.d("MultiMediation:", "admobAds: onAdLoadFailed: $adUnitName")
        decisionMaker.onAdLoadFailed(5, adUnitName, errorString)
    }

    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        Logger.d("MultiMediation:", "admobAds: onAdDisplayFailed: $adUnitName")
        decisionMaker.onAdDisplayFailed(5, adUnitName, errorString)
    }

    /**
     * Opening is not forwarded; the display is reported from onAdImpression instead.
     */
    fun onAdOpened(adUnitName: String, adData: AdData) {}
    fun onAdClicked(adUnitName: String) {
        Logger.d("MultiMediation:", "admobAds: onAdClicked: $adUnitName")
        decisionMaker.onAdClicked(5, adUnitName)
    }

    fun onAdClosed(adUnitName: String) {
        Logger.d("MultiMediation:", "admobAds: onAdClosed: $adUnitName")
        // Closing is reported to the decision maker as the ad being hidden.
        decisionMaker.onAdHidden(5, adUnitName)
    }

    fun onAdImpression(adUnitName: String, adData: AdData) {
        Logger.d("MultiMediation:", "admobAds: onAdImpression: $adUnitName")
        val adUnit: AdUnit? = decisionMaker.getAdUnitForAdUnitName(adUnitName)
        // Impression revenue uses the unit's cpm at its show call rather than its floor, and falls
        // back to 0 for an unknown unit, so the impression is still reported.
        var revenue: Double = shownAdCpm.remove(adUnitName) ?: adUnit?.cpm ?: 0.0
        decisionMaker.updateAdInfo(adUnitName, adData.networkName, adData.networkPlacement, adData.creativeId, adData.creativeId, null)
        revenue /= 1000
        decisionMaker.onAdDisplayed(5, adUnitName, revenue)
    }

    fun onUserEarnedReward(adUnitName: String, rewardSize: Double, rewardType: String) {
        Logger.d("MultiMediation:", "admobAds: onUserEarnedReward: $adUnitName")
        // Only the unit name is passed on; rewardSize and rewardType are not forwarded.
        decisionMaker.onUserRewarded(adUnitName)
    }

    fun onRevenuePaid(adUnitName: String, revenue: Double, adData: AdData) {
        Logger.d("MultiMediation:", "admobAds: onRevenuePaid: $adUnitName revenue:$revenue ")
        decisionMaker.updateAdInfo(adUnitName, adData.networkName, adData.networkPlacement, adData.creativeId, adData.creativeId, null)
        // Unlike load and impression revenue, this value is not divided by 1000. A non-scientific
        // string of it is also sent, so that small amounts are not written in exponent form.
        decisionMaker.onRevenuePaid(5, adUnitName, revenue, true, MediationUtil.toNonScientificString(revenue), "", "", "")
    }

    fun getSdkInitStatus(): Boolean {
        return getAdmobFunctionality().initializationStatus
    }

    companion object {
        /**
         * Shared by all AdmobAds instances and created on first access by getAdmobFunctionality.
         */
        private var admobFunctionality: AdmobFunctionality? = null
        fun getAdmobFunctionality(): AdmobFunctionality {
            if (admobFunctionality == null) {
                admobFunctionality = AdmobFunctionality()
            }
            return admobFunctionality!!
        }
    }
}
