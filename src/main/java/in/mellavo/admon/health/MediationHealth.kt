/*
 * Health reports of the single mediation: whether a format is integrated (enabled in the config),
 * initialized, and which ad units were computed for a placement. Logged under the mediation health
 * filter and tracked as health events.
 */
package `in`.mellavo.admon.health

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger

object MediationHealth {
    fun checkIntegration(adFormat: String, isEnabled: Boolean) {
        Logger.d(Logger.HEALTH_MEDIATION, "$adFormat: integrated - $isEnabled")
        AdmonMediation.instance.mediation.trackHealth("mediation_integration", adFormat, if (isEnabled) "1" else "0", "", "")
    }

    fun checkInitialization(adFormat: String) {
        Logger.d(Logger.HEALTH_MEDIATION, "$adFormat: initialized")
        AdmonMediation.instance.mediation.trackHealth("mediation_initialization", adFormat, "1", "", "")
    }

    fun checkAdUnitsComputed(placementName: String, adUnitId: String) {
        Logger.d(Logger.HEALTH_MEDIATION, "$placementName: ad unit computed - $adUnitId")
        AdmonMediation.instance.mediation.trackHealth("mediation_ad_units", placementName, adUnitId, "", "")
    }

    fun checkAdUnitsComputed(placementName: String, adUnitIds: List<String>) {
        checkAdUnitsComputed(placementName, adUnitIds.joinToString("@"))
    }
}
