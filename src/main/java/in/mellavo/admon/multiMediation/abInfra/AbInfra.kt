/*
 * Holds the ad unit data of the A/B infrastructure: for each ad unit name its default ad unit id
 * and the ad unit ids to use under a CPM ceiling. The data is the JSON that AbJsonDownloader saved,
 * for example {"AM_BN_1":{"default":"ca-app-pub-1/1","ceil":{"2.0":"ca-app-pub-1/2"}}}.
 */
package `in`.mellavo.admon.multiMediation.abInfra

import `in`.mellavo.admon.util.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AbInfra private constructor() {
    companion object {
        val instance: AbInfra by lazy { AbInfra() }
    }

    data class Info(val defaultAdUnit: String, val ceilAdUnits: Map<Double, String>)

    private val adUnitInfo = HashMap<String, Info>()

    fun loadAdUnitData() {
        try {
            val saved = AbJsonDownloader.getSavedAdUnitJson() ?: return
            val json = Json.parseToJsonElement(saved).jsonObject
            for ((name, value) in json) {
                val obj = value.jsonObject
                val ceil = obj["ceil"]?.jsonObject?.entries
                    ?.associate { it.key.toDouble() to it.value.jsonPrimitive.content } ?: mapOf()
                adUnitInfo[name] = Info(obj["default"]?.jsonPrimitive?.content ?: "", ceil)
            }
            Logger.d("MultiMediation:", "abInfra: loaded ad units: ${adUnitInfo.keys}")
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "abInfra: failed to load ad unit data", e)
        }
    }

    fun getDefaultAdUnitIdForAdUnit(adUnitName: String): String {
        return adUnitInfo[adUnitName]?.defaultAdUnit ?: ""
    }

    fun getPlacementsInfoForAdUnit(adUnitName: String): Info? {
        return adUnitInfo[adUnitName]
    }
}
