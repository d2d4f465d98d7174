/*
 * Singleton that decides which custom adapter flow a user runs for each ad type (banner,
 * interstitial, rewarded), and holds the consent and variant state other code reads.
 * loadCustomAdapterData must run first. It records consent and variants, parses the flow-switch
 * runtime, loads persisted user data, and stores the flow and sampling rate for each type. It then
 * saves the data and loads the config from file when any flow is set, and starts the external
 * waterfall when any flow equals "external_flow". setCustomAdapterConfig builds the config from
 * the variants stored earlier. Load counts per ad unit live only in memory.
 */
package `in`.mellavo.admon.feature.customAdapter

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.feature.customAdapter.config.AppIdConfig
import `in`.mellavo.admon.feature.customAdapter.config.CustomAdapterConfig
import `in`.mellavo.admon.feature.customAdapter.config.ExternalFlowWCConfig
import `in`.mellavo.admon.feature.customAdapter.config.downloadManager.CustomAdapterConfigDownloader
import `in`.mellavo.admon.feature.customAdapter.config.runtime.CustomAdapterRuntimes
import `in`.mellavo.admon.feature.customAdapter.config.userData.CustomAdapterUserData
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

import kotlinx.serialization.json.JsonObject

internal class CustomAdapterController private constructor() {

    companion object {
        /**
         * The lazy delegate creates the single instance on first access, and the private
         * constructor stops other code from making more.
         */
        val instance: CustomAdapterController by lazy { CustomAdapterController() }
    }

    private var customAdapterConfig: CustomAdapterConfig? = null
    private var activity: Any? = null

    private val customAdapterRuntimes = CustomAdapterRuntimes()
    private val customAdapterUserData = CustomAdapterUserData()

    /**
     * Counts are held in memory and keyed by ad unit id. A missing key reads as 0, and a reset
     * removes the key rather than storing 0.
     */
    private val ecaAdUnitLoadCount = mutableMapOf<String, Int>()

    var consentGranted = false
        private set

    /**
     * Each variant stays -1 until loadCustomAdapterData stores the caller's value.
     * setCustomAdapterConfig passes whatever values are stored when it is called.
     */
    var userBnVariant = -1
        private set
    var userItVariant = -1
        private set
    var userVideoVariant = -1
        private set


    /**
     * Reports health for one ad type. An empty flow string counts as ineligible and sends reason
     * "runtime_variant@" with the variant in extraData. For example, a banner with variant 4 and
     * flow "" gives extraData "4@". A non-empty flow sends empty strings for both.
     */
    private fun checkAndTrackEligibility(adType: Int, flow: String, variant:Int) {
        val flowIdentifier = MediationUtil.getIdentifierForAdType(adType)
        val eligible = flow.isNotEmpty()
        val reason = if (!eligible) "runtime_variant@" else ""
        val extraData = if (!eligible) "$variant@" else ""
        FeatureHealth.checkEligibility(featureName = "CustomAdapter_$flowIdentifier", eligible = eligible, reason = reason, extraData = extraData)
    }

    /**
     * consentGranted starts false, so this returns true until consent is granted through
     * updateConsentStatus or loadCustomAdapterData.
     */
    fun getDoNotSellStatus(): Boolean {
        return !consentGranted
    }

    fun getIsAgeRestrictedUserStatus(): Boolean {
        return false
    }

    /**
     * Returns false while no config has been set.
     */
    fun getIsCustomAdapterConfigLoaded() = customAdapterConfig?.isCustomAdapterConfigLoaded() ?: false

    fun getLoadCountForAdUnit(adUnitId: String):Int {
        return try {
            ecaAdUnitLoadCount[adUnitId] ?: 0
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: getLoadCountForAdUnit: error: $e"))
            0
        }
    }

    fun getUserConsentStatus(): Boolean {
        return consentGranted
    }

    fun incRequestIdForAdUnit(maxAdUnitId: String) = customAdapterUserData.incrementRequestIdForAdUnit(maxAdUnitId)

    fun incrementLoadCountForAdUnit(adUnitId: String) {
        try {
            val currentLoadCount = ecaAdUnitLoadCount[adUnitId] ?: 0
            ecaAdUnitLoadCount[adUnitId] = currentLoadCount + 1
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: incrementLoadCountForAdUnit: error: $e"))
        }
    }

    /**
     * All three checks are evaluated before the OR. The result is true if any type's stored flow
     * equals "external_flow".
     */
    fun isAnyExternalFlowLogicRunningForUser(): Boolean {
        val runningForBanners = isExternalFlowRunningForBanners()
        val runningForInterstitial = isExternalFlowRunningForInterstitial()
        val runningForRewarded = isExternalFlowRunningForRewarded()
        return runningForBanners || runningForInterstitial || runningForRewarded
    }

    /**
     * Any non-empty stored flow counts, including "external_flow", so every user that passes the
     * external check also passes this one.
     */
    fun isAnyFlowLogicRunningForUser(): Boolean {
        val runningForBanners = customAdapterUserData.getCustomAdapterFlowForBanners().isNotEmpty()
        val runningForInterstitial = customAdapterUserData.getCustomAdapterFlowForInterstitial().isNotEmpty()
        val runningForRewarded = customAdapterUserData.getCustomAdapterFlowForRewarded().isNotEmpty()
        return runningForBanners || runningForInterstitial || runningForRewarded
    }

    fun isExternalFlowRunningForBanners(): Boolean {
        return customAdapterUserData.getCustomAdapterFlowForBanners() == "external_flow"
    }

    fun isExternalFlowRunningForInterstitial(): Boolean {
        return customAdapterUserData.getCustomAdapterFlowForInterstitial() == "external_flow"
    }

    fun isExternalFlowRunningForRewarded(): Boolean {
        return customAdapterUserData.getCustomAdapterFlowForRewarded() == "external_flow"
    }

    /**
     * Consent and variants are stored before anything that can throw. Every exception is caught
     * and logged, so the steps that already ran stay applied.
     */
    fun loadCustomAdapterData(
        configId: Int,
        env: String,
        isNewUser: Boolean,
        user_bn_variant: Int,
        user_it_variant: Int,
        user_video_variant: Int,
        consentGranted: Boolean
    ) {
        try {
            updateConsentStatus(consentGranted)
            userBnVariant = user_bn_variant
            userItVariant = user_it_variant
            userVideoVariant = user_video_variant
            // Loading the runtimes
            val ecaFlowRuntime = AdmonMediation.instance.admonConfig.getRuntime("admon_custom_adapter_flow_switch")
            customAdapterRuntimes.loadCustomAdapterRuntimes(ecaFlowRuntime, user_bn_variant, user_it_variant, user_video_variant)

            // Health treats an empty runtime string as not loaded, even though parsing was already
            // attempted with that string above.
            val isRuntimeLoaded = ecaFlowRuntime.isNotEmpty()
            FeatureHealth.checkRuntime(featureName = "CustomAdapter", isRuntimeLoaded = isRuntimeLoaded, runtimeString = ecaFlowRuntime, parsedData = customAdapterRuntimes.toString())

            // loading the custom adapter user data
            customAdapterUserData.loadCustomAdapterUserData(isNewUser)

            // Flows are picked from the runtime for each stored variant after the user data load.
            // These values therefore replace any flows that load set.
            customAdapterUserData.setCustomAdapterFlowForBanners(customAdapterRuntimes.getFlowToUseForBanners(user_bn_variant = user_bn_variant))
            customAdapterUserData.setCustomAdapterFlowForInterstitial(customAdapterRuntimes.getFlowToUseForInterstitials(user_it_variant = user_it_variant))
            customAdapterUserData.setCustomAdapterFlowForRewarded(customAdapterRuntimes.getFlowToUseForRewarded(user_video_variant = user_video_variant))

            checkAndTrackEligibility(MediationConstants.AD_TYPE_BANNER, customAdapterUserData.getCustomAdapterFlowForBanners(), user_bn_variant)
            checkAndTrackEligibility(MediationConstants.AD_TYPE_INTERSTITIAL, customAdapterUserData.getCustomAdapterFlowForInterstitial(), user_it_variant)
            checkAndTrackEligibility(MediationConstants.AD_TYPE_REWARDED, customAdapterUserData.getCustomAdapterFlowForRewarded(), user_video_variant)

            Logger.d("customAdapter: ", "ECA: variants used: ${customAdapterUserData.getCustomAdapterFlowForBanners()}::${customAdapterUserData.getCustomAdapterFlowForInterstitial()}:::${customAdapterUserData.getCustomAdapterFlowForRewarded()}")

            // adding sampling rates for external flow
            customAdapterUserData.setExternalFlowSamplingRate(customAdapterRuntimes.getExternalFlowTrackingSamplingRate(MediationConstants.AD_TYPE_BANNER),MediationConstants.AD_TYPE_BANNER)
            // Each rate is fetched and stored under the same numeric ad type code, so the two
            // arguments must match.
            customAdapterUserData.setExternalFlowSamplingRate(customAdapterRuntimes.getExternalFlowTrackingSamplingRate(MediationConstants.AD_TYPE_INTERSTITIAL),MediationConstants.AD_TYPE_INTERSTITIAL)
            customAdapterUserData.setExternalFlowSamplingRate(customAdapterRuntimes.getExternalFlowTrackingSamplingRate(MediationConstants.AD_TYPE_REWARDED),MediationConstants.AD_TYPE_REWARDED)

            Logger.d("customAdapter: ", "ECA: variants used: Checking status 1")

            // checking if any flow is switched on
            if (isAnyFlowLogicRunningForUser()) {
                // User data is written to file only when some flow is set. Otherwise nothing is
                // saved here or in onAppPause.
                Logger.d("customAdapter: ", "ECA: variants used: updating config")
                // Save user data to file
                customAdapterUserData.saveCustomAdapterUserDataToFile()

                // Get config data
                CustomAdapterConfigDownloader.loadCustomAdapterConfigFromFile(configId, env)
            }

            // This check is separate from the block above, but an external flow is also non-empty.
            // So the waterfall always starts after the save and config load have run.
            if (isAnyExternalFlowLogicRunningForUser()) {
                Logger.d("customAdapter: ", "ECA: variants used: starting waterfall")
                ExternalCustomAdapterController.instance.startExternalWaterFall()
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(
                Exception("mediation log: max: customAdapter: loadCustomAdapterData: error in loading the custom adapter data: $e"))
        }
    }

    /**
     * Saves only when some flow is set, the same condition that loadCustomAdapterData uses.
     */
    fun onAppPause() {
        if (isAnyFlowLogicRunningForUser()) {
            // Save user data to file
            customAdapterUserData.saveCustomAdapterUserDataToFile()
        }
    }

    /**
     * Removing the key makes getLoadCountForAdUnit return 0 again.
     */
    fun resetLoadCountForAdUnit(adUnitId: String) {
        try {
            ecaAdUnitLoadCount.remove(adUnitId)
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: resetLoadCountForAdUnit: error: $e"))
        }
    }

    fun sendPSCustomAdapterTracking(trackK: String, trackP: String, trackC: String, trackO: String, trackF: String, trackG: String, trackS: String) {
        // Only these three event keys pass. Any other key is logged and dropped.
        if (trackK != "ps_custom_adapter" && trackK != "ps_custom_adapter_internal" && trackK != "ps_custom_adapter_external") {
            Logger.d("Debug:", "mediation log: max: customAdapter: sendPSCustomAdapterTracking: no match case found for: $trackK")
            return
        }

        // The placement "w2e" reads the rewarded flow. Unknown placements give "", which fails the
        // external check below, so they are never tracked.
        val flow = when (trackP) {
            "banner" -> customAdapterUserData.getCustomAdapterFlowForBanners()
            "interstitial" -> customAdapterUserData.getCustomAdapterFlowForInterstitial()
            "w2e" -> customAdapterUserData.getCustomAdapterFlowForRewarded()
            else-> {
                Logger.d("Debug:", "mediation log: max: customAdapter: sendPSCustomAdapterTracking: adType: no match case found for: $trackP")
                ""
            }
        }

        if (flow != "external_flow") return
        // Tracking also needs the per-placement check in user data, which is keyed by the raw
        // trackP string.
        if (!customAdapterUserData.getShouldTrackExternalFlow(trackP)) return

        TrackingManager.instance.track(
            trackK,
            trackP,
            trackC,
            trackO,
            trackF,
            trackG,
            trackS
        )
    }

    /**
     * Uses the stored variants, so calling this before loadCustomAdapterData passes -1 for each
     * one.
     */
    fun setCustomAdapterConfig(jsonObject: JsonObject) {
        // setting the custom adapter config data
        customAdapterConfig = CustomAdapterConfig(
            jsonObject,
            userBnVariant,
            userItVariant,
            userVideoVariant
        )
    }

    fun updateConsentStatus(consentGranted: Boolean) {
        this.consentGranted = consentGranted
    }

    fun getCustomAdapterAppIdConfig(): AppIdConfig? {
        return customAdapterConfig?.getAppIdConfig()
    }

    fun getCustomAdapterExternalFlowWCConfig(): ExternalFlowWCConfig? {
        return customAdapterConfig?.getExternalFlowWCConfig()
    }

    /**
     * Returns the live shared instance, so any change a caller makes affects this controller's
     * state.
     */
    fun getCustomAdapterRuntimes(): CustomAdapterRuntimes {
        return customAdapterRuntimes
    }

    fun getCustomAdapterUserData(): CustomAdapterUserData {
        return customAdapterUserData
    }
}
