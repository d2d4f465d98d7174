/*
 * Screen-transition ads: an ad shown between two screens, which may credit a reward when it closes.
 * initialize reads the runtime "sta_var1"/"sta_var2" picked by the "admon_screen_transition_ads"
 * variant, in the form "rewardFlowSwitch:rewardValue" (for example "1:5"); featureEligibility is
 * true once that runtime parses and the config flag is on.
 */
package `in`.mellavo.admon.feature.screenTransitionAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class ScreenTransitionAds : FeatureInterface {

    var featureEligibility = false
        private set
    var rewardFlowSwitch = false
        private set
    var rewardValue = 0
        private set
    /** Screen-transition ads shown in this session. */
    var adsShownCount = 0
        private set

    override suspend fun initialize() {
        if (!AdmonMediation.instance.admonConfig.featureScreenTransitionAdsEnabled()) return
        if (loadRuntime()) updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        val config = AdmonMediation.instance.admonConfig
        val runtime = when (config.getExperimentVariant("admon_screen_transition_ads")) {
            1 -> config.getRuntime("sta_var1")
            2 -> config.getRuntime("sta_var2")
            else -> ""
        }
        if (!MediationUtil.isValidString(runtime)) return false
        val parts = runtime.split(":")
        val loaded = parts.size >= 2 && parts[1].toIntOrNull() != null
        if (loaded) {
            rewardFlowSwitch = parts[0] == "1"
            rewardValue = parts[1].toInt()
        }
        FeatureHealth.checkRuntime("ScreenTransitionAds", loaded, runtime, "$rewardFlowSwitch@$rewardValue")
        return loaded
    }

    override suspend fun updateEligibility() {
        FeatureHealth.checkEligibility("ScreenTransitionAds", true, "", "")
        featureEligibility = true
    }

    fun onAdDisplayed() {
        adsShownCount++
        Logger.d("Feature:", "ScreenTransitionAds: ad displayed, count $adsShownCount")
    }
}
