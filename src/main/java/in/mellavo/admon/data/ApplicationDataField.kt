/*
 * Holds per-app session, ad, banner and crash-phase state, and converts a chosen subset of it to
 * and from a flat JSON object. parseJson copies recognised keys into this object and into its
 * nested AdDataField, BannerTrackingField and CrashDataField holders. toJson writes the same keys
 * back, so the two methods form a save/restore pair. Fields such as buildNumber, clientId, screen
 * and the pause flags, and the whole puzzleDataField, are never read or written by either method
 * and live only in memory.
 */
package `in`.mellavo.admon.data

import androidx.annotation.Keep
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

@Keep class ApplicationDataField {
    var buildNumber: Int = 0
    var clientId: Int = 0
    var lastPurchaseDay: Int = 0
    var calendarDay: Int = 0
    var firstSessionOfDay: Boolean = false
    var sessionNumOfTheDay = 0
    var totalSoftLaunchInADay = 0
    var popup: Boolean = false
    var payerStatus: Boolean = false
    var appSoundStatus: Boolean = false
    var appPause: Boolean = false
    var adAppPauseStatus: String = ""
    var screen: String = ""
    var appPauseTime = 0L
    var screenOverride: String = ""
    var timeSinceLastIT = 0L
    var timeSinceLastRV = 0L
    var timeSinceLastAO = 0L
    var timeSinceLastMP = 0L
    var timeSinceLastSTA = 0L


    var adDataField: AdDataField = AdDataField()
    var bannerTrackingField: BannerTrackingField = BannerTrackingField()
    var crashDataField: CrashDataField = CrashDataField()
    var puzzleDataField: PuzzleDataField = PuzzleDataField()

    /**
     * A key absent from data leaves the current value untouched. A key holding JSON null or a
     * value of the wrong type falls back to 0, to -1, or to an empty string as written, so a
     * restore only overwrites what the saved object mentions. A key whose value is an object or
     * array makes jsonPrimitive throw.
     */
    fun parseJson(data: JsonObject) {

        if (data.containsKey("calendarDay"))
            calendarDay = data["calendarDay"]?.jsonPrimitive?.intOrNull ?: 0

        if (data.containsKey("sessionNumOfTheDay"))
            sessionNumOfTheDay = data["sessionNumOfTheDay"]?.jsonPrimitive?.intOrNull ?: 0

        if (data.containsKey("totalSoftLaunchInADay"))
            totalSoftLaunchInADay = data["totalSoftLaunchInADay"]?.jsonPrimitive?.intOrNull ?: 0

        // The stored keys use short forms such as RV and IT while the fields use full names, and
        // these strings must match the ones toJson writes for a round trip to work.
        if (data.containsKey("lastRVCloseTime"))
            adDataField.lastRewardedVideoCloseTime = data["lastRVCloseTime"]?.jsonPrimitive?.longOrNull ?: 0

        if (data.containsKey("lastITCloseTime"))
            adDataField.lastInterstitialCloseTime =
                data["lastITCloseTime"]?.jsonPrimitive?.longOrNull ?: 0

        if (data.containsKey("lastAudioViewTime"))
            adDataField.lastAudioViewTime =
                data["lastAudioViewTime"]?.jsonPrimitive?.longOrNull ?: 0

        if (data.containsKey("lastAudioCloseTime"))
            adDataField.lastAudioCloseTime =
                data["lastAudioCloseTime"]?.jsonPrimitive?.longOrNull ?: 0

        if (data.containsKey("lastAudioOptOutTime"))
            adDataField.lastAudioOptOutTime =
                data["lastAudioOptOutTime"]?.jsonPrimitive?.longOrNull ?: 0

        if (data.containsKey("capRVCount"))
            adDataField.capRVCount = data["capRVCount"]?.jsonPrimitive?.intOrNull ?: 0

        if (data.containsKey("prevSessionCoinGranted"))
            adDataField.prevSessionCoinGranted = data["prevSessionCoinGranted"]?.jsonPrimitive?.intOrNull ?: 0

        if (data.containsKey("prevSessionRVCapHit"))
            adDataField.prevSessionRVCapHit = data["prevSessionRVCapHit"]?.jsonPrimitive?.intOrNull ?: 0

        if (data.containsKey("prevSessionRVWatched"))
            adDataField.prevSessionRVWatched = data["prevSessionRVWatched"]?.jsonPrimitive?.intOrNull ?: 0

        if (data.containsKey("lastAdViewName"))
            adDataField.lastAdViewName = data["lastAdViewName"]?.jsonPrimitive?.contentOrNull ?: ""

        if (data.containsKey("lastAdViewTime"))
            adDataField.lastAdViewTime = data["lastAdViewTime"]?.jsonPrimitive?.longOrNull ?: 0

        // The banner flag, like phaseLogicToRun below, falls back to -1 rather than 0 when its
        // value is null or not an integer, so a stored 0 stays distinct from a bad or missing
        // value.
        if (data.containsKey("bannerRequestTrackingFlag"))
            bannerTrackingField.bannerRequestTrackingFlag = data["bannerRequestTrackingFlag"]?.jsonPrimitive?.intOrNull ?: -1

        if (data.containsKey("bannerRequestTrackingFraction"))
            bannerTrackingField.bannerRequestTrackingFraction = data["bannerRequestTrackingFraction"]?.jsonPrimitive?.doubleOrNull ?: 0.0

        if (data.containsKey("currentPhase"))
            crashDataField.currentPhase = data["currentPhase"]?.jsonPrimitive?.intOrNull ?: 0

        if (data.containsKey("previousPhase"))
            crashDataField.previousPhase = data["previousPhase"]?.jsonPrimitive?.intOrNull ?: 0

        if (data.containsKey("phaseLogicToRun"))
            crashDataField.phaseLogicToRun = data["phaseLogicToRun"]?.jsonPrimitive?.intOrNull ?: -1
    }

    /**
     * Builds a fresh object on each call, with values written as JSON numbers and strings. The key
     * names mirror those parseJson reads.
     */
    fun toJson(): JsonObject {
        return buildJsonObject {
            put("calendarDay", calendarDay)
            put("sessionNumOfTheDay", sessionNumOfTheDay)
            put("totalSoftLaunchInADay", totalSoftLaunchInADay)
            put("lastITCloseTime", adDataField.lastInterstitialCloseTime)
            put("lastRVCloseTime", adDataField.lastRewardedVideoCloseTime)
            put("lastAudioViewTime", adDataField.lastAudioViewTime)
            put("lastAudioCloseTime", adDataField.lastAudioCloseTime)
            put("lastAudioOptOutTime", adDataField.lastAudioOptOutTime)
            put("capRVCount", adDataField.capRVCount)
            // These current-session counters are stored under the prev-session keys. When
            // parseJson reads them on the next load, they land in the prevSession fields.
            put("prevSessionCoinGranted", adDataField.sessionCoinGranted)
            put("prevSessionRVCapHit", adDataField.sessionRVCapHit)
            put("prevSessionRVWatched", adDataField.sessionRVWatched)
            put("lastAdViewName", adDataField.lastAdViewName)
            put("lastAdViewTime", adDataField.lastAdViewTime)
            put("bannerRequestTrackingFlag", bannerTrackingField.bannerRequestTrackingFlag)
            put("bannerRequestTrackingFraction", bannerTrackingField.bannerRequestTrackingFraction)
            put("currentPhase", crashDataField.currentPhase)
            put("previousPhase", crashDataField.previousPhase)
            put("phaseLogicToRun", crashDataField.phaseLogicToRun)
        }
    }

}
