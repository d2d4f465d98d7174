/*
 * Fetches the ad unit JSON of the A/B infrastructure and saves it for AbInfra. The game's config
 * download writes the JSON into the app's files as the file FileConstants.AD_UNIT_JSON_STORE
 * ("AD_UNIT_JSON_STORE"); the last copy read stays in use when the file is missing or empty.
 */
package `in`.mellavo.admon.multiMediation.abInfra

import `in`.mellavo.admon.constants.FileConstants
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

object AbJsonDownloader {
    private var adUnitJson: String? = null

    fun downloadAndSaveAdUnitJson() {
        try {
            val saved = FileManager.readFile(FileConstants.AD_UNIT_JSON_STORE)
            if (MediationUtil.isValidString(saved)) {
                adUnitJson = saved
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "abJsonDownloader: failed to get ad unit json", e)
        }
    }

    fun getSavedAdUnitJson(): String? = adUnitJson
}
