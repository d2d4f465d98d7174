/*
 * Rewarded-video caching: the runtime "admon_w2e_caching_var1"/"_var2" (picked by the
 * "admon_w2e_caching" variant) reads "rvReloadSwitch:itInclusion", for example "1:1_3", where
 * itInclusion lists the interstitial placements that may also show a cached rewarded ad.
 */
package `in`.mellavo.admon.feature.video.rvCaching

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.MediationUtil

/**
 * Parses the rewarded-video caching runtime into a reload switch and a list of interstitial
 * placement numbers, then enables the feature. loadRuntime must succeed before updateEligibility
 * runs, and both steps report to FeatureHealth.
 */
class RVCaching : FeatureInterface {

    var isFeatureEnabled = false
        private set
    var rvReloadSwitch = false
        private set
    var itInclusionSwitch: List<Int> = listOf()
        private set

    override suspend fun initialize() {
        if (loadRuntime()) updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        val config = AdmonMediation.instance.admonConfig
        val runtime = when (config.getExperimentVariant("admon_w2e_caching")) {
            1 -> config.getRuntime("admon_w2e_caching_var1")
            2 -> config.getRuntime("admon_w2e_caching_var2")
            else -> ""
        }
        // An invalid runtime returns before the health report, so no runtime event is sent in that
        // case.
        if (!MediationUtil.isValidString(runtime)) return false
        val loaded = try {
            val parts = runtime.split(":")
            // Any first field other than "1", such as "0" or "yes", leaves reloading off.
            rvReloadSwitch = parts[0] == "1"
            // "1:1_3" gives [1, 3], while "1" or "1:" gives an empty list. A non-numeric entry
            // such as "1:1_x" throws in toInt, which the catch turns into loaded = false.
            itInclusionSwitch = if (parts.size > 1 && parts[1].isNotEmpty()) parts[1].split("_").map { it.toInt() } else listOf()
            true
        } catch (e: Exception) {
            false
        }
        FeatureHealth.checkRuntime("RVCaching", loaded, runtime, "$rvReloadSwitch@$itInclusionSwitch")
        return loaded
    }

    override suspend fun updateEligibility() {
        FeatureHealth.checkEligibility("RVCaching", true, "", "")
        isFeatureEnabled = true
    }
}
