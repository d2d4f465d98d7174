/*
 * Adds a small block holding the banner start puzzle to session JSON once the feature is enabled.
 * initialize reads the runtime string from config, requires a nonzero experiment variant, and
 * parses the string into the runtime object. Only when parsing succeeds does updateEligibility set
 * isFeatureEnabled, and getSessionData checks that flag. Any error while building session data is
 * logged and the input is returned untouched.
 */
package `in`.mellavo.admon.feature.banner.adSurfacingBanner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal class AdSurfacingBanner: FeatureInterface {

    var isFeatureEnabled = false
        private set

    private val adSurfacingBannerRuntime = AdSurfacingBannerRuntime()

    fun getSessionData(data: JsonObject):JsonObject {
        return if (isFeatureEnabled == true) {
            try {
                val addInData = buildJsonObject {
                    put("bsp", JsonPrimitive(adSurfacingBannerRuntime.bannerStartPuzzle))
                }
                // JsonObject is read-only, so it is copied into a mutable map. The result keeps
                // every original key and sets or overwrites "asb".
                val mutableData = data.toMutableMap()
                mutableData["asb"] = addInData
                JsonObject(mutableData)
            } catch (e: Exception) {
                Logger.e("Feature:", "AdSurfacing: Banner: error in sending session data", e)
                data
            }
        } else {
            data
        }

    }

    override suspend fun initialize() {
        Logger.d("Feature:", "AdSurfacing: Banner: initialize")

        // A failed load returns before isFeatureEnabled changes, so the flag keeps its previous
        // value.
        if (!loadRuntime()) return

        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        with(AdmonMediation.instance.admonConfig) {
            val runtime = getRuntime("banner_surfacing_var1")
            if (MediationUtil.isValidString(runtime) == false) return false
            if (getExperimentVariant("admon_banner_surfacing") == 0) return false
            // apply reports the parse result and the parsed runtime to FeatureHealth, then returns
            // that same Boolean.
            return adSurfacingBannerRuntime.loadRuntime(runtime).apply {
                FeatureHealth.checkRuntime("AdSurfacing_BN", this, runtime, adSurfacingBannerRuntime.toString())
            }
        }
    }

    override suspend fun updateEligibility() {
        Logger.d("Feature:", "AdSurfacing: Banner: updateEligibility")

        // Once loading has passed, eligibility is always reported with no reason or extra data.
        FeatureHealth.checkEligibility("AdSurfacing_BN",true,"","")
        isFeatureEnabled = true
        Logger.d("Feature:", "AdSurfacing: Banner: feature enabled")
    }
}
