/*
 * Settings of one post-bid ad type, from its runtime JSON, for example
 * {"networks":["bd","im"],"init_delay":0,"init_wait":10,"request_interval":30,"reload_cpm_multiplier1":1.0,
 *  "reload_cpm_multiplier2":0.8,"request_cpm_multiplier1":1.0,"request_cpm_multiplier2":1.1,
 *  "session_start_cpm_multiplier":1.2,"historic_imps":20,"user_min_diff":0,"countries":["-1"]}.
 * A "payer" or "non_payer" object, when present, holds the settings for that kind of user.
 * "init_delay" is the wait in seconds before the networks start, "init_wait" the wait after that
 * before the first request when not every network reports its start.
 */
package `in`.mellavo.admon.adSources.postbid

import `in`.mellavo.admon.util.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The defaults below hold until loadRuntimes runs. After that, each call overwrites only the keys
 * it finds, except eligibleNetworks, which becomes null when "networks" is absent.
 */
class PostBidRuntimes {
    var initDelay = 0
    var initialRequestWaitDelay = 0
    var eligibleNetworks: List<String>? = null
    var requestInterval = 30
    var reloadCpmMultiplier1 = 1.0
    var reloadCpmMultiplier2 = 1.0
    var requestCpmMultiplier1 = 1.0
    var requestCpmMultiplier2 = 1.0
    var sessionStartRequestCpmMultiplier = 1.0
    var historicImps = 20
    /**
     * The default of -1 stays unless "user_min_diff" is given.
     */
    var userMinDiff = -1
    var countries: List<String> = listOf()

    /**
     * The user's "payer" or "non_payer" object replaces the root entirely, so keys missing from it
     * are not read from the root. For example, with
     * {"non_payer":{"networks":["im"]},"networks":["bd"]}, a non-payer gets ["im"]. A payer has no
     * "payer" object, so the root applies and gives ["bd"]. The result is true only when a
     * non-empty network list was read.
     */
    fun loadRuntimes(json: String, userPayer: Boolean, adType: Int): Boolean {
        return try {
            val root = Json.parseToJsonElement(json).jsonObject
            val obj: JsonObject = root[if (userPayer) "payer" else "non_payer"]?.jsonObject ?: root
            eligibleNetworks = obj["networks"]?.jsonArray?.map { it.jsonPrimitive.content }
            // A value of the wrong kind, such as "init_delay":"x", throws. That makes the whole
            // call return false, but fields already assigned keep their new values.
            initDelay = obj["init_delay"]?.jsonPrimitive?.int ?: initDelay
            initialRequestWaitDelay = obj["init_wait"]?.jsonPrimitive?.int ?: initialRequestWaitDelay
            requestInterval = obj["request_interval"]?.jsonPrimitive?.int ?: requestInterval
            reloadCpmMultiplier1 = obj["reload_cpm_multiplier1"]?.jsonPrimitive?.double ?: reloadCpmMultiplier1
            reloadCpmMultiplier2 = obj["reload_cpm_multiplier2"]?.jsonPrimitive?.double ?: reloadCpmMultiplier2
            requestCpmMultiplier1 = obj["request_cpm_multiplier1"]?.jsonPrimitive?.double ?: requestCpmMultiplier1
            requestCpmMultiplier2 = obj["request_cpm_multiplier2"]?.jsonPrimitive?.double ?: requestCpmMultiplier2
            sessionStartRequestCpmMultiplier = obj["session_start_cpm_multiplier"]?.jsonPrimitive?.double ?: sessionStartRequestCpmMultiplier
            historicImps = obj["historic_imps"]?.jsonPrimitive?.int ?: historicImps
            userMinDiff = obj["user_min_diff"]?.jsonPrimitive?.int ?: userMinDiff
            // Country codes are lowercased, so "IN" is stored as "in". A missing key keeps the
            // earlier list.
            countries = obj["countries"]?.jsonArray?.map { it.jsonPrimitive.content.lowercase() } ?: countries
            !eligibleNetworks.isNullOrEmpty()
        } catch (e: Exception) {
            Logger.e("PostBid:", "$adType: invalid runtimes", e)
            false
        }
    }
}
