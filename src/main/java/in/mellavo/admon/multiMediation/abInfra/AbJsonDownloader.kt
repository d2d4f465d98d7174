/*
 * Fetches the ad unit JSON of the A/B infrastructure and saves it for AbInfra. The JSON comes with
 * the app's config as the runtime "admon_ab_ad_units"; the last copy saved stays in use when the
 * runtime is empty.
 */
package `in`.mellavo.admon.multiMediation.abInfra

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

object AbJsonDownloader {
    private const val AD_UNIT_JSON_KEY = "admon_ab_ad_units"
    private var adUnitJson: String? = null

    fun downloadAndSaveAdUnitJson() {
        try {
            val runtime = AdmonMediation.instance.admonConfig.getRuntime(AD_UNIT_JSON_KEY)
            if (MediationUtil.isValidString(runtime)) {
                adUnitJson = runtime
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "abJsonDownloader: failed to get ad unit json", e)
        }
    }

    fun getSavedAdUnitJson(): String? = adUnitJson
}
