/*
 * Networks whose ads ForceClose may close when a kind's runtime does not say "all". Read from the
 * runtime "admon_force_close_networks", a JSON object of name lists, for example
 * {"it":["applovin","unity"],"rv":["applovin"],"midIt":[]}. A missing or malformed value leaves
 * every list empty.
 */
package `in`.mellavo.admon.feature.forceClose

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class ForceCloseConfig {
    var itEnabledNetworkFromJson: Set<String> = setOf()
        private set
    var rvEnabledNetworkFromJson: Set<String> = setOf()
        private set
    var midItEnabledNetworkFromJson: Set<String> = setOf()
        private set

    fun initialize() {
        val runtime = AdmonMediation.instance.admonConfig.getRuntime("admon_force_close_networks")
        if (runtime.isEmpty()) return
        try {
            val json = Json.parseToJsonElement(runtime) as JsonObject
            fun names(key: String) = json[key]?.jsonArray?.map { it.jsonPrimitive.content }?.toSet() ?: setOf()
            val itNames = names("it")
            val rvNames = names("rv")
            val midItNames = names("midIt")
            itEnabledNetworkFromJson = itNames
            rvEnabledNetworkFromJson = rvNames
            midItEnabledNetworkFromJson = midItNames
        } catch (e: Exception) {
            Logger.e("Feature:", "ForceClose: could not parse network config", e)
        }
    }
}
