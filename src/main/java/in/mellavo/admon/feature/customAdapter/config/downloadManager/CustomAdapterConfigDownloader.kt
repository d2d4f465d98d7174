/*
 * Loads the custom adapter config saved for this config id and environment (file
 * "customAdapterConfig_<configId>_<env>.json" in the app's files) and hands it to the controller.
 * Nothing happens when the file is missing or is not a JSON object.
 */
package `in`.mellavo.admon.feature.customAdapter.config.downloadManager

import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.util.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

object CustomAdapterConfigDownloader {
    fun loadCustomAdapterConfigFromFile(configId: Int, env: String) {
        val content = DataBaseHelper.getFromFile("customAdapterConfig_${configId}_$env.json") ?: return
        try {
            CustomAdapterController.instance.setCustomAdapterConfig(Json.parseToJsonElement(content) as JsonObject)
        } catch (e: Exception) {
            Logger.e("customAdapter: ", "ECA: could not read config $configId $env", e)
        }
    }
}
