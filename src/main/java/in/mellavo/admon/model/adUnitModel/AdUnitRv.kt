/*
 * Models a rewarded-video ad unit on top of the AdUnit base class and can export its current
 * counters, timestamps and pricing bounds as a JSON object.
 */
package `in`.mellavo.admon.model.adUnitModel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
class AdUnitRv : AdUnit {
    /**
     * Defaults to false and is the only state this subclass adds on top of AdUnit.
     */
    var apsBidsSet: Boolean = false

    private constructor() : super()

    /**
     * Passes all six values to the AdUnit constructor in the same order, unchanged.
     */
    constructor(
        name: String,
        mediationAdType: Int,
        gamePlacement: Int,
        adUnitId: String,
        trackAdType: String,
        mediationSource: Int,
    ) : super(name, mediationAdType, gamePlacement, adUnitId, trackAdType, mediationSource)

    // Snapshot of the ad unit's state as JSON.
    val JSONObject: JsonObject
        get() = buildJsonObject {
            // The getter builds a new object on every access, so each read reflects the current
            // field values.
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
            // The key is isLoaded, though the property it reads is loaded.
            put("isLoaded", loaded)
            put("revenue", revenue)
            put("cpmCeil", cpmCeil)
            put("cpmFloor", cpmFloor)
            // Neither apsBidsSet nor any other key here covers mediationSource, so that
            // constructor argument never appears in the snapshot.
            put("apsBidsSet", apsBidsSet)
        }
}
