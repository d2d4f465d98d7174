/*
 * Turns on the ad-surfacing interstitial feature only when its config flag allows it, and forwards
 * session-data requests to that feature. If initialize is skipped or the flag is off,
 * getSessionData returns its input unchanged.
 */
package `in`.mellavo.admon.feature.interstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.interstitial.adSurfacingInterstitial.AdSurfacingInterstitial
import `in`.mellavo.admon.feature.interstitial.itAvailableTracking.ITAvailableTracking
import kotlinx.serialization.json.JsonObject

class InterstitialFeatureController {
    private val adSurfacingInterstitial = AdSurfacingInterstitial()
    val itAvailableTracking = ITAvailableTracking()

    fun getSessionData(data: JsonObject): JsonObject {
        return adSurfacingInterstitial.getSessionData(data)
    }

    suspend fun initialize() {
        // The config flag is checked only once, here at initialization.
        if (AdmonMediation.instance.admonConfig.featureAdSurfacingInterstitialEnabled()) {
            adSurfacingInterstitial.initialize()
        }
    }
}
