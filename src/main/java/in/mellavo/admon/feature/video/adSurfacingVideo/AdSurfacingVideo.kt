/*
 * Provides the ad-surfacing video feature, which loads runtime values chosen by an experiment
 * variant and, once enabled, attaches them to outgoing session data. initialize calls
 * updateEligibility only when loadRuntime succeeds, so the feature stays disabled whenever the
 * runtime cannot be read.
 */
package `in`.mellavo.admon.feature.video.adSurfacingVideo

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class AdSurfacingVideo: FeatureInterface {

    private val adSurfacingVideoRuntime = AdSurfacingVideoRuntime()
    var isFeatureEnabled = false
            private set

    /**
     * Returns a new object with the runtime map nested under "asv" as string primitives, replacing
     * any existing asv entry. For example, runtimeMap {k=3} turns {a:1} into {a:1, asv:{k:"3"}}.
     * When the feature is disabled or building fails, the input is returned as is.
     */
    fun getSessionData(data: JsonObject): JsonObject {
        return if(isFeatureEnabled) {
            try {
                val surfacingVideoSessionData = buildJsonObject {
                    for ((key, value) in adSurfacingVideoRuntime.runtimeMap) {
                        put(key, JsonPrimitive(value))
                    }
                }

                data.toMutableMap().apply {
                    this["asv"] = surfacingVideoSessionData
                }.let {
                    JsonObject(it)
                }
            } catch (exception: Exception) {
                Logger.e("Feature:","AdSurfacing: Video: error in sending session data", exception)
                data
            }
        } else {
            data
        }
    }

    override suspend fun initialize() {
        Logger.d("Feature:","AdSurfacing: Video: initialize")
        if(loadRuntime()) {
            updateEligibility()
        }
    }

    /**
     * Both variant strings must be valid before either is used. The load result is reported to
     * FeatureHealth together with the chosen string and the parsed map.
     */
    override fun loadRuntime(): Boolean {
        val runtimeVar1 = AdmonMediation.instance.admonConfig.getRuntime("w2e_surfacing_var1")
        val runtimeVar2 = AdmonMediation.instance.admonConfig.getRuntime("w2e_surfacing_var2")
        var runtime = ""
        if(!MediationUtil.isValidString(runtimeVar1) || !MediationUtil.isValidString(runtimeVar2)){
            return false
        }
        // The experiment variant selects which runtime string is used; any other variant loads an empty one
        when(AdmonMediation.instance.admonConfig.getExperimentVariant("admon_w2e_surfacing")) {
            1 -> runtime = runtimeVar1
            2 -> runtime = runtimeVar2
        }
        val runtimeLoaded = adSurfacingVideoRuntime.loadRuntime(runtime)
        FeatureHealth.checkRuntime("AdSurfacing_RV",runtimeLoaded,runtime,adSurfacingVideoRuntime.toString())
        return runtimeLoaded
    }

    /**
     * No condition is checked here, so reaching this method always enables the feature and reports
     * it as eligible.
     */
    override suspend fun updateEligibility() {
        Logger.d("Feature:","AdSurfacing: Video: updateEligibility")
        FeatureHealth.checkEligibility("AdSurfacing_RV",true,"","")
        isFeatureEnabled = true
        Logger.d("Feature:","AdSurfacing: Video: feature enabled")
    }
}
