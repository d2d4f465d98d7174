/*
 * Rewarded-video cool-down for payers: a payer gets a shorter (or longer) wait between rewarded
 * videos. The runtime "admon_payer_rv_cooldown_var1"/"_var2" (picked by the
 * "admon_payer_rv_cooldown" variant) holds the cool-down in seconds. The value applies only once
 * the ad-surfacing video feature is on and its callback has been received (calculateValues).
 */
package `in`.mellavo.admon.feature.video.rvCoolDownPayers

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger

class RVCoolDownPayers : FeatureInterface {

    private var isAdSurfacingVideoEnabled = false
    private var isAdSurfacingCallbackReceived = false
    private var runtimeCoolDown = -1
    var isFeatureEnabled = false
        private set
    /** The cool-down in seconds that applies to this user, or -1 when none applies. */
    var coolDownTime = -1
        private set

    fun updateAdSurfacingVideoFeatureStatus(enabled: Boolean) {
        isAdSurfacingVideoEnabled = enabled
    }

    fun updateAdSurfacingCallbackReceived() {
        isAdSurfacingCallbackReceived = true
    }

    fun calculateValues() {
        coolDownTime = if (isFeatureEnabled && isAdSurfacingVideoEnabled && isAdSurfacingCallbackReceived &&
            AdmonMediation.instance.applicationData.getPayerStatus()) runtimeCoolDown else -1
        Logger.d("Feature:", "RVCoolDownPayers: coolDownTime $coolDownTime")
    }

    override suspend fun initialize() {
        if (loadRuntime()) updateEligibility()
        calculateValues()
    }

    override fun loadRuntime(): Boolean {
        val config = AdmonMediation.instance.admonConfig
        val runtime = when (config.getExperimentVariant("admon_payer_rv_cooldown")) {
            1 -> config.getRuntime("admon_payer_rv_cooldown_var1")
            2 -> config.getRuntime("admon_payer_rv_cooldown_var2")
            else -> ""
        }
        runtimeCoolDown = runtime.toIntOrNull() ?: -1
        val loaded = runtimeCoolDown >= 0
        FeatureHealth.checkRuntime("RVCoolDownPayers", loaded, runtime, runtimeCoolDown.toString())
        return loaded
    }

    override suspend fun updateEligibility() {
        FeatureHealth.checkEligibility("RVCoolDownPayers", isAdSurfacingVideoEnabled, if (isAdSurfacingVideoEnabled) "" else "ad_surfacing_video@", "")
        isFeatureEnabled = isAdSurfacingVideoEnabled
    }
}
