/*
 * Defines a serializable banner ad unit that adds scheduling flags and a post-impression CPM
 * ceiling to the shared AdUnit state, and rebuilds a JSON snapshot of selected fields on every
 * read.
 */
package `in`.mellavo.admon.model.adUnitModel

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
class AdUnitBanner : AdUnit {
    /**
     * Held as a string that defaults to "0.0", and it is not among the fields written to the JSON
     * snapshot.
     */
    var cpmCeilPostImpression: String = "0.0"
    /**
     * Both scheduling flags start false.
     */
    var loadScheduled: Boolean = false
    var showScheduled: Boolean = false

    private constructor() : super()

    constructor(
        name: String,
        mediationAdType: Int,
        gamePlacement: Int,
        adUnitId: String,
        trackAdType: String,
        mediationSource: Int
    ) : super(
        name,
        mediationAdType,
        gamePlacement,
        adUnitId,
        trackAdType,
        mediationSource
    )

    // Subset of this ad unit's state as JSON
    val JSONObject: JsonObject get() = buildJsonObject {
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
        // The JSON key "isLoaded" comes from the property loaded, so the key and the field name
        // differ.
        put("isLoaded", loaded)

        // The banner's own flags and the pricing values follow the inherited fields.
        put("loadScheduled", loadScheduled)
        put("showScheduled", showScheduled)
        put("revenue", revenue)
        put("cpmCeil", cpmCeil)
        put("cpmFloor", cpmFloor)

    }
}
