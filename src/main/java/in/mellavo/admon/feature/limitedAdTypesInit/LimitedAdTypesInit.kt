/*
 * Limited ad-types init: after crashes, fewer ad types and ad units are initialized. The runtime
 * "limited_ad_types_init_var1"/"_var2" (picked by the "admon_limited_ad_types_init" variant) reads
 * "thresholds:dauDays:bannerRefreshRate:phase1Strength", for example "1_3_5_8:7:60:2": with 4
 * crashes over the last 7 active days the user is in phase 2 (two thresholds reached). The phase,
 * the previous phase and the logic to run (FeatureConstants.AD_PHASE_MEMORY_LOGIC when the phase
 * rose, AD_PHASE_REVERT_LOGIC when it fell) are stored in ApplicationData.
 */
package `in`.mellavo.admon.feature.limitedAdTypesInit

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.FeatureConstants
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class LimitedAdTypesInit : FeatureInterface {

    var isFeatureEnabled = false
        private set
    private var crashThresholds: List<Int> = listOf()
    private var dauDays = 0
    var bannerRefreshRate = 0
        private set
    @get:JvmName("phase1StrengthValue")
    var phase1Strength = 0
        private set
    var totalCrashes = 0
        private set

    val currentPhase: Int
        get() = AdmonMediation.instance.applicationData.getCurrentPhase()

    fun getPhase1Strength(): Int = phase1Strength

    fun getTrackO(): String = "$currentPhase@$phase1Strength"

    fun getTrackS(): String =
        "${AdmonMediation.instance.applicationData.getPreviousPhase()}@${AdmonMediation.instance.applicationData.getPhaseLogicToRun()}@$totalCrashes"

    override suspend fun initialize() {
        if (loadRuntime()) updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        val config = AdmonMediation.instance.admonConfig
        val runtime = when (config.getExperimentVariant("admon_limited_ad_types_init")) {
            1 -> config.getRuntime("limited_ad_types_init_var1")
            2 -> config.getRuntime("limited_ad_types_init_var2")
            else -> ""
        }
        if (!MediationUtil.isValidString(runtime)) return false
        val loaded = try {
            val parts = runtime.split(":")
            crashThresholds = parts[0].split("_").map { it.toInt() }
            dauDays = parts[1].toInt()
            bannerRefreshRate = parts[2].toInt()
            phase1Strength = parts[3].toInt()
            true
        } catch (e: Exception) {
            Logger.e("Feature:", "LimitedAdTypesInit: could not parse runtime", e)
            false
        }
        FeatureHealth.checkRuntime("LimitedAdTypesInit", loaded, runtime, "$crashThresholds@$dauDays@$bannerRefreshRate@$phase1Strength")
        return loaded
    }

    override suspend fun updateEligibility() {
        val historicalClient = AdmonMediation.instance.featureController.historicalClient
        totalCrashes = historicalClient.getTotalCrashesForDauDays(dauDays)
        val newPhase = phaseForCrashes(totalCrashes)
        val appData = AdmonMediation.instance.applicationData
        val previous = appData.getCurrentPhase()
        appData.setPreviousPhase(previous)
        appData.setCurrentPhase(newPhase)
        appData.setPhaseLogicToRun(
            when {
                newPhase > previous -> FeatureConstants.AD_PHASE_MEMORY_LOGIC
                newPhase < previous -> FeatureConstants.AD_PHASE_REVERT_LOGIC
                else -> FeatureConstants.AD_PHASE_0
            }
        )
        FeatureHealth.checkEligibility("LimitedAdTypesInit", true, "", "$previous@$newPhase")
        isFeatureEnabled = true
    }

    /** The number of crash thresholds reached, capped at phase 4. */
    fun phaseForCrashes(crashes: Int): Int =
        crashThresholds.count { crashes >= it }.coerceAtMost(FeatureConstants.AD_PHASE_4)
}
