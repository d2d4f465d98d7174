/*
 * Persists two audio-ad counters as a flat JSON object. parseJson restores them and toJson writes
 * them back under the same two keys.
 */
package `in`.mellavo.admon.data

import androidx.annotation.Keep
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Keep class AudioMediationDataField {

    var numAudioSeenOnAPuzzle: Int= 0
    var audioAdPuzzleGap: Int= 0

    /**
     * A missing key keeps the current value, while a null or non-integer value resets it to 0.
     */
    fun parseJson(data: JsonObject) {
        if (data.containsKey("numAudioSeenOnAPuzzle"))
            numAudioSeenOnAPuzzle = data["numAudioSeenOnAPuzzle"]?.jsonPrimitive?.intOrNull?: 0

        if (data.containsKey("audioAdPuzzleGap"))
            audioAdPuzzleGap = data["audioAdPuzzleGap"]?.jsonPrimitive?.intOrNull?: 0
    }

    fun toJson(): JsonObject {
        return buildJsonObject {
            put("numAudioSeenOnAPuzzle", numAudioSeenOnAPuzzle)
            put("audioAdPuzzleGap", audioAdPuzzleGap)
        }
    }
}
