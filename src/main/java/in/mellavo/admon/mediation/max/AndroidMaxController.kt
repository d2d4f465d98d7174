/*
 * Connects the AppLovin MAX SDK to the Admon mediation layer through one singleton that starts the
 * SDK, sets privacy flags and receives every MAX ad callback. Each callback turns the SDK's MaxAd
 * into a MaxAdInfo and passes it, inside ExecutorUtil.launchState, to the maxController of the
 * single mediation decision maker. Every access to that decision maker, its maxController and the
 * activity uses !!, so they must exist before initialize runs and before any callback fires. The
 * consent and user-identifier methods write straight to AppLovin's global settings.
 */
package `in`.mellavo.admon.mediation.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRequestListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdReviewListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.MediationUtil

object AndroidMaxController: MaxAdViewAdListener, MaxAdListener, MaxRewardedAdListener, MaxAdRevenueListener, MaxAdReviewListener, MaxAdRequestListener {

    /**
     * Read once from GameSpecificUtil when the object is first used, then passed as the SDK key on
     * every initialize.
     */
    private val maxKey:String
    init {
        maxKey = GameSpecificUtil.maxAppKey()
    }

    /**
     * Builds the record handed to the controller. When MAX gives no placement, or an empty one,
     * the name of the Admon ad unit registered for this ad unit id is used instead, and an empty
     * string if no unit matches. For example, an ad with placement "" whose unit id maps to a unit
     * named "banner_main" is reported with placement "banner_main". The revenue and encrypted CPM
     * come straight from the ad.
     */
    private fun createMaxAdInto(ad: MaxAd): MaxAdInfo {
        var placement = ad.placement
        if (placement == null || placement.isEmpty()) {
            val adUnit = AdmonMediation.instance.mediation.getAdUnitForAdUnitId(ad.adUnitId)
            placement = adUnit?.name ?: ""
        }
        return MaxAdInfo(
            formatLabel = ad.format.label,
            adUnitId = ad.adUnitId,
            networkName = ad.networkName,
            networkPlacement = ad.networkPlacement ?: "",
            placement = placement,
            waterfallName = ad.waterfall?.name,
            encryptedCpm = ad.getAdValue("encrypted_cpm"),
            adReviewCreativeId = ad.adReviewCreativeId,
            revenue = ad.revenue
        )
    }

    /**
     * Sets the two flags together so that consent and do-not-sell never disagree; revokeConsent
     * sets the opposite pair.
     */
    fun grantConsent() {
        AppLovinPrivacySettings.setHasUserConsent(true)
        AppLovinPrivacySettings.setDoNotSell(false)
    }

    fun hasUserConsent(): Boolean {
        return AppLovinPrivacySettings.hasUserConsent()
    }

    /**
     * Verbose logging and the creative debugger both follow the config's testMode. When adUnitIds
     * is null or empty, the SDK is built without ad unit ids. The completion callback ignores the
     * returned configuration and only signals onInitialized to the controller.
     */
    fun initialize(adUnitIds:List<String>?) {
        val activity = AdmonMediationSettings.instance.activity!!
        AppLovinSdk.getInstance(activity).settings.setVerboseLogging(AdmonMediation.instance.admonConfig.testMode());
        AppLovinSdk.getInstance(activity).settings.setCreativeDebuggerEnabled(AdmonMediation.instance.admonConfig.testMode())

        // create new initialization configuration
        val initConfigBuilder: AppLovinSdkInitializationConfiguration.Builder =
            AppLovinSdkInitializationConfiguration.builder(
                maxKey
            )
            .setMediationProvider("max")

        // Initialize SDK configuration with created parameters
        val initConfig = if(adUnitIds!=null && adUnitIds.isNotEmpty()) initConfigBuilder.setAdUnitIds(adUnitIds).build() else initConfigBuilder.build()
        AppLovinSdk.getInstance(activity)
            .initialize(initConfig) { sdkConfiguration: AppLovinSdkConfiguration? ->
                AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onInitialized()
            }
    }

    fun isDoNotSell(): Boolean {
        return AppLovinPrivacySettings.isDoNotSell()
    }

    override fun onAdClicked(maxAd: MaxAd) {
        // The MaxAd is converted inside the lambda, so the placement lookup runs when ExecutorUtil
        // runs the task, not when MAX calls back.
        ExecutorUtil.launchState({
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdClicked(createMaxAdInto(maxAd))
        })
    }

    override fun onAdCollapsed(maxAd: MaxAd) {
        ExecutorUtil.launchState({
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdCollapsed(createMaxAdInto(maxAd))
        })
    }

    override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
        ExecutorUtil.launchState({
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdDisplayFailed(createMaxAdInto(maxAd), error.message)
        })
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
        ExecutorUtil.launchState({
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdDisplayed(createMaxAdInto(maxAd))
        })
    }

    override fun onAdExpanded(maxAd: MaxAd) {
        ExecutorUtil.launchState({
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdExpanded(createMaxAdInto(maxAd))
        })
    }

    override fun onAdHidden(maxAd: MaxAd) {
        ExecutorUtil.launchState({
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdHidden(createMaxAdInto(maxAd))
        })
    }

    /**
     * No MaxAd exists for a failed load, so only the unit id, the error message and the waterfall
     * name are forwarded; the waterfall name may be null.
     */
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        ExecutorUtil.launchState({
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdLoadFailed(adUnitId, error.message, error.waterfall?.name)
        })
    }

    override fun onAdLoaded(maxAd: MaxAd) {
        ExecutorUtil.launchState({
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdLoaded(createMaxAdInto(maxAd))
        })
    }

    override fun onAdRequestStarted(adUnitId: String) {
        ExecutorUtil.launchState({
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdRequestStarted(adUnitId)
        })
    }

    override fun onAdRevenuePaid(maxAd: MaxAd) {
        ExecutorUtil.launchState({
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdRevenuePaid(createMaxAdInto(maxAd))
        })
    }

    /**
     * The creative id is passed on as its own argument, next to the ad record.
     */
    override fun onCreativeIdGenerated(creativeId: String, maxAd: MaxAd) {
        ExecutorUtil.launchState({
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onCreativeIdGenerated(creativeId, createMaxAdInto(maxAd))
        })
    }

    /**
     * The MaxReward argument is not forwarded, so the controller gets only the ad record.
     */
    override fun onUserRewarded(maxAd: MaxAd, maxReward: MaxReward) {
        ExecutorUtil.launchState({
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onUserRewarded(createMaxAdInto(maxAd))
        })
    }

    fun revokeConsent() {
        AppLovinPrivacySettings.setHasUserConsent(false)
        AppLovinPrivacySettings.setDoNotSell(true)
    }

    /**
     * Needs the current activity from AdmonMediationSettings, like every other SDK call in this
     * object.
     */
    fun showMediationDebugger() {
        AppLovinSdk.getInstance(AdmonMediationSettings.instance.activity).showMediationDebugger()
    }

    /**
     * Writes syncId only when the SDK's current identifier fails MediationUtil.isValidString, so
     * an identifier that is already set is kept and later calls do not replace it.
     */
    fun updateUserIdentifier(syncId:String) {
        val current = AppLovinSdk.getInstance(AdmonMediationSettings.instance.activity).settings.userIdentifier
        if(!MediationUtil.isValidString(current)){
            AppLovinSdk.getInstance(AdmonMediationSettings.instance.activity).settings.userIdentifier = syncId
        }
    }
}
