/*
 * Decides once, at construction, whether Amazon is enabled for banner, interstitial and rewarded
 * video on MAX, and later starts Amazon through the MAX platform. Each format reads its own
 * runtime config string, using an _ios key when not on Android, and parses it as
 * underscore-separated integers. It then checks user-variant eligibility and requires the format's
 * slot ids to be non-empty before setting its flag. The flags are read-only from outside and are
 * never reset. initialize is called separately and is guarded so that its platform call runs at
 * most once.
 */
package `in`.mellavo.admon.mediation.max.network

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class MaxAmazon {
    var isBannerEligible: Boolean = false
        private set
    var isInterstitialEligible: Boolean = false
        private set
    var isRewardedVideoEligible: Boolean = false
        private set

    /**
     * Set only after initializeAmazon returns, so a missing app id or a thrown error leaves a
     * later initialize call free to try again.
     */
    private var initDone = false

    init {
        loadRuntime()
    }

    private fun loadBannerRuntime() {
        val runtime =
            AdmonMediation.instance.admonConfig.getRuntime(if (MediationUtil.isAndroid()) "aapsev_bn" else "aapsev_bn_ios")

        if (!MediationUtil.isValidString(runtime)) {
            return
        }

        // For example "1_0_1" becomes [1, 0, 1]; any piece that is not an integer makes toInt
        // throw NumberFormatException, which escapes the constructor.
        val runtimeArr: MutableList<Int> = runtime.split("_").map { it.toInt() }.toMutableList()
        Logger.d("Feature:", "Amazon: Banner: Runtime: $runtimeArr")

        // Eligibility is decided by FeatureUtil.isUserVariantEligible, with 2 for banner here, 1
        // for interstitial and 3 for rewarded video.
        if (!FeatureUtil.isUserVariantEligible(MediationConstants.AD_TYPE_BANNER, runtimeArr)) {
            return
        }

        // Both the phone and the tablet slot ids must be present; if either is missing, the banner
        // stays ineligible.
        if (MediationUtil.isValidString(GameSpecificUtil.maxApsBannerPhoneSlotId()) &&
            MediationUtil.isValidString(GameSpecificUtil.maxApsBannerTabletSlotId())
        ) {
            Logger.d("Feature:", "Amazon: Banner: Feature Enabled")
            isBannerEligible = true
        }
    }

    private fun loadInterstitialRuntime() {
        val runtime =
            AdmonMediation.instance.admonConfig.getRuntime(if (MediationUtil.isAndroid()) "aapsev_it" else "aapsev_it_ios")

        if (!MediationUtil.isValidString(runtime)) {
            return
        }

        val runtimeArr: MutableList<Int> = runtime.split("_").map { it.toInt() }.toMutableList()
        Logger.d("Feature:", "Amazon: Interstitial: Runtime: $runtimeArr")

        if (!FeatureUtil.isUserVariantEligible(MediationConstants.AD_TYPE_INTERSTITIAL, runtimeArr)) {
            return
        }

        // Without an interstitial slot id the flag stays false even when the runtime makes the
        // user eligible.
        if (!MediationUtil.isValidString(GameSpecificUtil.maxApsVideoInterstitialSlotId())) {
            return
        }

        Logger.d("Feature:", "Amazon: Interstitial: Feature Enabled")
        isInterstitialEligible = true
    }

    private fun loadRewardedVideoRuntime() {
        val runtime =
            AdmonMediation.instance.admonConfig.getRuntime(if (MediationUtil.isAndroid()) "aapsev_rv" else "aapsev_rv_ios")

        if (!MediationUtil.isValidString(runtime)) {
            return
        }

        val runtimeArr: MutableList<Int> = runtime.split("_").map { it.toInt() }.toMutableList()
        Logger.d("Feature:", "Amazon: Video: Runtime: $runtimeArr")

        if (!FeatureUtil.isUserVariantEligible(MediationConstants.AD_TYPE_REWARDED, runtimeArr)) {
            return
        }

        if (!MediationUtil.isValidString(GameSpecificUtil.maxApsRewardedVideoSlotId())) {
            return
        }

        Logger.d("Feature:", "Amazon: Video: Feature Enabled")
        isRewardedVideoEligible = true
    }

    private fun loadRuntime() {
        loadBannerRuntime()
        loadInterstitialRuntime()
        loadRewardedVideoRuntime()
    }

    fun initialize() {
        if (initDone) {
            return
        }
        val appId = GameSpecificUtil.maxApsAppId()
        if (!MediationUtil.isValidString(appId)) {
            return
        }
        // The !! operators throw if the decision maker or its MAX controller is null, which
        // happens before initDone is set.
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
            .maxController!!.maxPlatform
            .initializeAmazon(appId)
        initDone = true
    }
}
