/*
 * Picks a colon-separated runtime string by experiment variant and marks the feature enabled only
 * if that string parses. Once enabled, getSessionData adds an "asi" object holding the parsed
 * values to the session JSON. Calls must run in order: initialize runs loadRuntime, which fills
 * the shared runtime object. Only if that succeeds does updateEligibility set isFeatureEnabled,
 * which getSessionData reads.
 */
package `in`.mellavo.admon.feature.interstitial.adSurfacingInterstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class AdSurfacingInterstitial: FeatureInterface {

    var isFeatureEnabled = false
        private set

    private val adSurfacingInterstitialRuntime = AdSurfacingInterstitialRuntime()

    fun getSessionData(data: JsonObject): JsonObject {
        // Until initialize succeeds, data passes through untouched.
        if (!isFeatureEnabled) return data

        try {
            val dataMap = data.toMutableMap()

            // This replaces any existing "asi" entry, while the caller's object stays unchanged
            // because toMutableMap builds a new map.
            dataMap["asi"] = buildJsonObject {
                put("itsp", JsonPrimitive(adSurfacingInterstitialRuntime.interstitialStartPuzzle))
                put("itpb", JsonPrimitive(adSurfacingInterstitialRuntime.interstitialPuzzleBucket))
                put("itf", JsonPrimitive(adSurfacingInterstitialRuntime.interstitialFrequency))
                put("itcd", JsonPrimitive(adSurfacingInterstitialRuntime.interstitialCooldown))
            }

            return JsonObject(dataMap)
        } catch (e: Exception) {
            Logger.e("Feature:", "AdSurfacing: Interstitial: error in sending session data", e)
        }
        return data
    }

    override suspend fun initialize() {
        Logger.d("Feature:", "AdSurfacing: Interstitial: initialize")
        if (!loadRuntime()) return
        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        var runtime = AdmonMediation.instance.admonConfig.getRuntime("interstitial_surfacing_var1")
        val runtimeVar2 = AdmonMediation.instance.admonConfig.getRuntime("interstitial_surfacing_var2")
        // Both runtimes must be valid strings, even when the variant uses only one of them or
        // neither.
        if (!MediationUtil.isValidString(runtime) || !MediationUtil.isValidString(runtimeVar2)) return false

        val experimentVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_inter_surfacing")
        // Variant 1 keeps var1 and variant 2 takes var2. Any other variant sets an empty runtime,
        // which splits into one field and so fails to load.
        when (experimentVariant) {
            1 -> { }
            2 -> {
                runtime = runtimeVar2
            }
            else -> {
                runtime = ""
            }
        }

        val isValidRuntime = adSurfacingInterstitialRuntime.loadRuntime(runtime)
        FeatureHealth.checkRuntime("AdSurfacing_IT", isValidRuntime, runtime, adSurfacingInterstitialRuntime.toString())
        return isValidRuntime
    }

    override suspend fun updateEligibility() {
        Logger.d("Feature:", "AdSurfacing: Interstitial: updateEligibility")
        FeatureHealth.checkEligibility("AdSurfacing_IT", true, "", "")
        // Eligibility always passes once the runtime is valid; no other condition is checked.
        isFeatureEnabled = true
        Logger.d("Feature:", "AdSurfacing: Interstitial: feature enabled")
    }
}
