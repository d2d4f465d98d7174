/*
 * Fetches the mediation config for this session. The host delivers downloaded runtime config
 * through admonConfig.getRuntime; initialize reads it once, and getRuntimeArray returns the JSON
 * array stored under a key (e.g. "maxAds"), or null when it is absent or not an array.
 */
package `in`.mellavo.admon.mediation.config

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

class ConfigDownloadManager {
    private val runtimeArrays = HashMap<String, JsonArray?>()

    suspend fun initialize() {
        runtimeArrays.clear()
        getRuntimeArray("maxAds")
    }

    fun getRuntimeArray(key: String): JsonArray? {
        return runtimeArrays.getOrPut(key) {
            try {
                val runtime = AdmonMediation.instance.admonConfig.getRuntime(key)
                if (MediationUtil.isValidString(runtime)) Json.parseToJsonElement(runtime) as? JsonArray else null
            } catch (e: Exception) {
                Logger.e("Config:", "ConfigDownloadManager: could not parse runtime $key", e)
                null
            }
        }
    }
}
