/*
 * Health reports of the features: whether a feature's runtime loaded and whether the user is
 * eligible. Each report is logged under the feature health filter and tracked as a health event
 * (sent only while health tracking is on).
 */
package `in`.mellavo.admon.health

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger

object FeatureHealth {
    fun checkRuntime(featureName: String, isRuntimeLoaded: Boolean, runtimeString: String, parsedData: String) {
        Logger.d(Logger.HEALTH_FEATURE, "$featureName: runtime loaded - $isRuntimeLoaded, runtime - $runtimeString, parsed - $parsedData")
        AdmonMediation.instance.mediation.trackHealth("feature_runtime", featureName, if (isRuntimeLoaded) "1" else "0", runtimeString, parsedData)
    }

    fun checkEligibility(featureName: String, eligible: Boolean, reason: String, extraData: String) {
        Logger.d(Logger.HEALTH_FEATURE, "$featureName: eligibility - $eligible, reason - $reason, data - $extraData")
        AdmonMediation.instance.mediation.trackHealth("feature_eligibility", featureName, if (eligible) "1" else "0", reason, extraData)
    }
}
