/*
 * Connects AppLovin MAX to the multi-mediation decision maker as source 1. Load and show calls are
 * routed by ad type to the banner and interstitial controllers, and their events go back to the
 * decision maker with source 1. MAX reports an impression together with its revenue, so an
 * impression is passed on as displayed and as revenue paid.
 */
package `in`.mellavo.admon.adSources.max

import `in`.mellavo.admon.constants.MediationConstants
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.max.banner.MaxBannerController
import `in`.mellavo.admon.adSources.max.interstitial.MaxInterstitialController
import `in`.mellavo.admon.adSources.max.networks.MaxMediationAPS
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

// Ad types: 1 = interstitial, 2 = banner; 1 is the MAX source id.
class MaxAds(private val decisionMaker: MultiMediationDecisionMaker) {
    /**
     * Both controllers are built lazily. Every public path that reaches them first checks
     * sdkInitStatus, so they are only created after the SDK has reported its start.
     */
    private val interstitialController by lazy { MaxInterstitialController(this) }
    /**
     * The banner controller also gets the decision maker directly, in addition to this class.
     */
    private val bannerController by lazy { MaxBannerController(this, decisionMaker) }

    @Volatile
    var sdkInitStatus = false
        private set
    /**
     * It is set just before the SDK's initialize call and is never reset, so later initialize
     * calls return true without starting the SDK again.
     */
    private var initStarted = false

    /**
     * It returns true when the start has been requested or is already done, not when it has
     * finished. It returns false when there is no activity, the key fails isValidString, or an
     * exception is thrown. Consent and APS are set up before the SDK initialize call.
     */
    fun initialize(): Boolean {
        try {
            if (sdkInitStatus || initStarted) return true
            val activity = AdmonMediationSettings.instance.activity ?: return false
            val sdkKey = GameSpecificUtil.maxAppKey()
            if (!MediationUtil.isValidString(sdkKey)) return false
            AppLovinPrivacySettings.setHasUserConsent(MultiMediationDecisionMaker.instance.consentStatus)
            MaxMediationAPS.instance.init()
            val config = AppLovinSdkInitializationConfiguration.builder(sdkKey)
                .setMediationProvider("max")
                .build()
            // This flag is set before initialize runs, so a call made while the asynchronous start
            // is still pending stops at the guard above.
            initStarted = true
            // The lambda runs once MAX has finished starting. Only then do load and show calls get
            // through, and the decision maker is told that source 1 is ready.
            AppLovinSdk.getInstance(activity).initialize(config) {
                sdkInitStatus = true
                Logger.d("MultiMediation:", "maxAds: sdk initialized")
                decisionMaker.onMediationSdkInitialized(1)
            }
            return true
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    /**
     * It returns false while the SDK is not ready, or for any ad type other than interstitial or
     * banner. Otherwise it returns the controller's result. For example, a rewarded unit gets
     * false here.
     */
    fun requestAdUnit(adUnit: AdUnit): Boolean {
        if (!sdkInitStatus) return false
        Logger.d("MultiMediation:", "maxAds: loadAdUnit: " + adUnit.name)
        return when (adUnit.mediationAdType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> interstitialController.loadInterstitialAd(adUnit)
            MediationConstants.AD_TYPE_BANNER -> bannerController.loadBannerAd(adUnit)
            else -> false
        }
    }

    /**
     * Show uses the same gate and routing as requestAdUnit, and returns the controller's answer
     * for the two supported types.
     */
    fun showAd(adUnit: AdUnit): Boolean {
        if (!sdkInitStatus) return false
        Logger.d("MultiMediation:", "maxAds: showAdUnit: " + adUnit.name)
        return when (adUnit.mediationAdType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> interstitialController.showAd(adUnit)
            MediationConstants.AD_TYPE_BANNER -> bannerController.showAd(adUnit)
            else -> false
        }
    }

    fun hideBanner(adUnitName: String): Boolean {
        if (!sdkInitStatus) return false
        return bannerController.hideBannerAd(adUnitName)
    }

    /**
     * When there is no activity or the SDK is not ready yet, this does nothing and reports
     * nothing.
     */
    fun showMediationDebugger() {
        val activity = AdmonMediationSettings.instance.activity ?: return
        if (!sdkInitStatus) return
        AppLovinSdk.getInstance(activity).showMediationDebugger()
    }

    /**
     * This is called before the matching decision-maker event in onAdLoaded and onAdImpression, so
     * the network details are recorded before the event is handled.
     */
    private fun updateAdInfo(adUnitName: String, adData: AdData) {
        decisionMaker.updateAdInfo(adUnitName, adData.networkName, adData.networkPlacement, adData.creativeId, adData.creativeId, null)
    }

    fun onAdLoaded(adUnitName: String, adData: AdData, revenue: Double) {
        Logger.d("MultiMediation:", "maxAds: onAdLoaded: $adUnitName revenue: $revenue")
        updateAdInfo(adUnitName, adData)
        decisionMaker.onAdLoaded(1, adUnitName, revenue)
    }

    fun onAdFailedToLoad(adUnitName: String, errorString: String) {
        decisionMaker.onAdLoadFailed(1, adUnitName, errorString)
    }

    /**
     * The one revenue value is sent three ways: as displayed revenue, as paid revenue, and as the
     * string from MediationUtil.toNonScientificString. A null network name goes out as "".
     */
    fun onAdImpression(adUnitName: String, adData: AdData, revenue: Double) {
        Logger.d("MultiMediation:", "maxAds: onAdImpression: $adUnitName revenue: $revenue")
        updateAdInfo(adUnitName, adData)
        decisionMaker.onAdDisplayed(1, adUnitName, revenue)
        decisionMaker.onRevenuePaid(1, adUnitName, revenue, true, MediationUtil.toNonScientificString(revenue), "", "", adData.networkName ?: "")
    }

    /**
     * Nothing reaches the decision maker here. Display is reported through onAdImpression instead.
     */
    fun onAdOpened(adUnitName: String) {
        Logger.d("MultiMediation:", "maxAds: onAdOpened: $adUnitName")
    }

    fun onAdDisplayFailed(adUnitName: String, errorString: String) {
        decisionMaker.onAdDisplayFailed(1, adUnitName, errorString)
    }

    fun onAdClicked(adUnitName: String) {
        decisionMaker.onAdClicked(1, adUnitName)
    }

    /**
     * A close reaches the decision maker as onAdHidden for source 1.
     */
    fun onAdClosed(adUnitName: String) {
        decisionMaker.onAdHidden(1, adUnitName)
    }
}
