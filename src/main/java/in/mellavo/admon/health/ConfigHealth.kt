/*
 * Health report of the mediation config: the variant and user type opted per ad format.
 */
package `in`.mellavo.admon.health

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.data.MediationUserConfig
import `in`.mellavo.admon.util.Logger

/**
 * Logs the banner, interstitial, rewarded and app-open variant and user type under the config
 * health filter, and tracks them as a config_opted health event.
 */
object ConfigHealth {
    fun checkConfigOpted(userConfig: MediationUserConfig) {
        // Each format is written as tag:variant@userType, and the formats are joined by "&&" in
        // the order BN, IT, RV, AO.
        val opted = "BN:${userConfig.getBannerVariant()}@${userConfig.getBannerUserType()}" +
            "&&IT:${userConfig.getInterstitialVariant()}@${userConfig.getInterstitialUserType()}" +
            "&&RV:${userConfig.getVideoVariant()}@${userConfig.getVideoUserType()}" +
            "&&AO:${userConfig.getAppOpenVariant()}@${userConfig.getAppOpenUserType()}"
        Logger.d(Logger.HEALTH_CONFIG, "config opted - $opted")
        AdmonMediation.instance.mediation.trackHealth("config_opted", opted, "", "", "")
    }
}
