/*
 * Reduced rewarded video: when enabled, the second rewarded placement ("VIDEO_2") is neither loaded
 * nor shown (checked by the MAX rewarded and interstitial models). Enabled for every user when
 * the runtime "admon_reduced_w2e" is "1"; the runtime carries no payer flag.
 */
package `in`.mellavo.admon.feature.video.reducedRewardedVideo

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger

class ReducedRewardedVideo : FeatureInterface {

    @get:JvmName("isFeatureEnabledValue")
    var isFeatureEnabled = false
        private set

    fun isFeatureEnabled(): Boolean = isFeatureEnabled

    override suspend fun initialize() {
        Logger.d("Feature:", "ReducedRewardedVideo: initialize")
        if (loadRuntime()) updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        val runtime = AdmonMediation.instance.admonConfig.getRuntime("admon_reduced_w2e")
        val loaded = runtime == "1" || runtime == "0"
        FeatureHealth.checkRuntime("ReducedRV", loaded, runtime, runtime)
        return runtime == "1"
    }

    override suspend fun updateEligibility() {
        FeatureHealth.checkEligibility("ReducedRV", true, "", "")
        isFeatureEnabled = true
    }
}
