/*
 * Reads the caching settings of a placement from its runtime JSON, for example
 * {"ad_units":["AM_IT_1","MX_IT_1"],"time_to_init":30,"floor_multipliers":[[1.2,1.0]],
 *  "reload_caps":[3,2,1],"reload_cpm_threshold":0.5}. Missing keys give the caller's default.
 */
package `in`.mellavo.admon.multiMediation.placementController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class CachingRuntime {
    private var json: JsonObject? = null

    /** Loads the runtime named runtimeKey; false when it is empty or not valid JSON. */
    fun load(runtimeKey: String): Boolean {
        json = try {
            val runtime = AdmonMediation.instance.admonConfig.getRuntime(runtimeKey)
            if (MediationUtil.isValidString(runtime)) Json.parseToJsonElement(runtime).jsonObject else null
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "caching: invalid runtime $runtimeKey", e)
            null
        }
        return json != null
    }

    /** Loads the runtime of the variant, 1 to 3 picking among runtimeKeys; another variant loads none. */
    fun load(variant: Int, vararg runtimeKeys: String): Boolean = runtimeKeys.getOrNull(variant - 1)?.let(::load) ?: false

    fun bool(key: String, default: Boolean) = json?.get(key)?.jsonPrimitive?.booleanOrNull ?: default
    fun int(key: String, default: Int) = json?.get(key)?.jsonPrimitive?.intOrNull ?: default
    fun double(key: String, default: Double) = json?.get(key)?.jsonPrimitive?.doubleOrNull ?: default
    fun strings(key: String): List<String> =
        json?.get(key)?.jsonArray?.map { it.jsonPrimitive.content } ?: listOf()

    /** Entry min(index, last) of a number list, with that index; (-1, -1) when the list is empty. */
    fun bucket(key: String, index: Int): Pair<Number, Number> {
        val list = json?.get(key)?.jsonArray ?: return Pair(-1, -1)
        if (list.isEmpty()) return Pair(-1, -1)
        val i = index.coerceIn(0, list.size - 1)
        return Pair(list[i].jsonPrimitive.doubleOrNull ?: -1, i)
    }

    /** Pair entry min(index, last) of a list of two-number lists; (1.0, 1.0) when missing. */
    fun pair(key: String, index: Int): Pair<Number, Number> {
        val list = json?.get(key)?.jsonArray
        if (list == null || list.isEmpty()) return Pair(1.0, 1.0)
        val entry = list[index.coerceIn(0, list.size - 1)].jsonArray
        return Pair(entry[0].jsonPrimitive.doubleOrNull ?: 1.0, entry[1].jsonPrimitive.doubleOrNull ?: 1.0)
    }
}
