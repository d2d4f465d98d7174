/*
 * Extends AdUnit with two mutable fields and a JSON snapshot of the unit's inherited state. The
 * snapshot is rebuilt on every read, so each access reflects the current timestamps, counters,
 * load flags, revenue and CPM bounds.
 */
package `in`.mellavo.admon.model.adUnitModel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
class AdUnitIt : AdUnit {

    var apsBidsSet = false
    var requestBucket = -1

    private constructor() : super()

    constructor(name: String, mediationAdType: Int, gamePlacement: Int,
               adUnitId: String, trackAdType: String, mediationSource: Int) : super(name, mediationAdType, gamePlacement,
                    adUnitId, trackAdType, mediationSource)

    /**
     * Has no backing field, so each read builds a new object; apsBidsSet and requestBucket are
     * never included in it.
     */
    val jSONObject : JsonObject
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
                // The key is "isLoaded" while the property is loaded, so readers of this JSON must
                // use "isLoaded".
                put("isLoaded", loaded)
                put("revenue", revenue)
                put("cpmCeil", cpmCeil)
                put("cpmFloor", cpmFloor)
            }

}
