/*
 * Gives the inherited AdUnit state a serializable form that is built from six configuration values
 * and can be exported as JSON. The constructor passes those values up to AdUnit, and the JSON
 * getter later reads them back together with the timestamps, counters, load flags, revenue and CPM
 * bounds.
 */
package `in`.mellavo.admon.model.adUnitModel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
class AdUnitAo : AdUnit {
    private constructor() : super()

    constructor(
        name: String,
        mediationAdType: Int,
        gamePlacement: Int,
        adUnitId: String,
        trackAdType: String,
        mediationSource: Int
    ) : super(
        name = name,
        mediationAdType = mediationAdType,
        gamePlacement = gamePlacement,
        adUnitId = adUnitId,
        trackType = trackAdType,
        mediationSource = mediationSource)

    /**
     * Rebuilt on every read, so each access reflects the unit's current state; mediationSource is
     * never written.
     */
    val JSONObject: JsonObject
        get() = buildJsonObject {
            put("name", name)
            put("mediationAdType", mediationAdType)
            put("gamePlacement", gamePlacement)
            put("adUnitId", adUnitId)
            put("trackAdType", trackAdType)
            put("requestTimeStamp", requestTimeStamp)
            put("loadTimeStamp", loadTimeStamp)
            put("viewTimeStamp", viewTimeStamp)
            put("retryCount", retryCount)
            put("requestCount", requestCount)
            put("viewCount", viewCount)
            put("loadInProgress", loadInProgress)
            // The key differs from the property name, so JSON readers must look for "isLoaded".
            put("isLoaded", loaded)
            put("revenue", revenue)
            put("cpmCeil", cpmCeil)
            put("cpmFloor", cpmFloor)
        }

    companion object
}
