/*
 * Parsed ForceClose runtimes, one per ad kind. Fields are ":"-separated, lists "_"-separated:
 *   interstitial: "switch:payerFlag:cohortBuckets:forceCloseTimes:networks:rvInIt:rvInItTimes",
 *     for example "1:1_1:0_5:20_10:all:1:30_15"
 *   rewarded:     "switch:payerFlag:cohortBuckets:forceCloseTimes:networks", for example "1:0_1:0:30:all"
 *   mid puzzle:   "switch:payerFlag:cohortBuckets:forceCloseTimes:networks:rvAsMidPuzzle:rvInMidItTimes"
 * networks is "all" or a name that selects the network list read by ForceCloseConfig. A switch or
 * flag is on when it is "1". Each loader returns false, leaving its kind unchanged, when the
 * string has too few fields or a number does not parse.
 */
package `in`.mellavo.admon.feature.forceClose

import `in`.mellavo.admon.util.Logger

class ForceCloseRuntime {
    var itSwitch = false
    var rvSwitch = false
    var midItSwitch = false
    var itPayerFlag: List<Int> = listOf()
    var rvPayerFlag: List<Int> = listOf()
    var midItPayerFlag: List<Int> = listOf()
    var itCohortBucket: List<Int> = listOf()
    var rvCohortBucket: List<Int> = listOf()
    var midItCohortBucket: List<Int> = listOf()
    var itForceCloseTime: List<Int> = listOf()
    var rvForceCloseTime: List<Int> = listOf()
    var midItForceCloseTime: List<Int> = listOf()
    var forceCloseRvInItTime: List<Int> = listOf()
    var forceCloseRvInMidItTime: List<Int> = listOf()
    var itEnabledNetworks = ""
    var rvEnabledNetworks = ""
    var midItEnabledNetworks = ""
    var forceCloseRvInIt = false
    var showRvAsMidPuzzleAd = false

    private fun ints(value: String): List<Int> = value.split("_").map { it.trim().toInt() }

    fun loadItRuntime(runtime: String): Boolean = parse("interstitial", runtime, 7) { f ->
        val payer = ints(f[1]); val buckets = ints(f[2]); val times = ints(f[3]); val rvTimes = ints(f[6])
        itSwitch = f[0] == "1"; itPayerFlag = payer; itCohortBucket = buckets; itForceCloseTime = times
        itEnabledNetworks = f[4]; forceCloseRvInIt = f[5] == "1"; forceCloseRvInItTime = rvTimes
    }

    fun loadRvRuntime(runtime: String): Boolean = parse("video", runtime, 5) { f ->
        val payer = ints(f[1]); val buckets = ints(f[2]); val times = ints(f[3])
        rvSwitch = f[0] == "1"; rvPayerFlag = payer; rvCohortBucket = buckets; rvForceCloseTime = times
        rvEnabledNetworks = f[4]
    }

    fun loadMidItRuntime(runtime: String): Boolean = parse("midPuzzle", runtime, 7) { f ->
        val payer = ints(f[1]); val buckets = ints(f[2]); val times = ints(f[3]); val rvTimes = ints(f[6])
        midItSwitch = f[0] == "1"; midItPayerFlag = payer; midItCohortBucket = buckets; midItForceCloseTime = times
        midItEnabledNetworks = f[4]; showRvAsMidPuzzleAd = f[5] == "1"; forceCloseRvInMidItTime = rvTimes
    }

    private fun parse(kind: String, runtime: String, fields: Int, apply: (List<String>) -> Unit): Boolean {
        val parts = runtime.split(":")
        if (parts.size < fields) return false
        return try {
            apply(parts)
            true
        } catch (e: Exception) {
            Logger.e("Feature:", "ForceClose: $kind: could not parse runtime $runtime", e)
            false
        }
    }

    override fun toString(): String =
        "it:$itSwitch@$itPayerFlag@$itCohortBucket@$itForceCloseTime@$itEnabledNetworks@$forceCloseRvInIt@$forceCloseRvInItTime" +
            "&&rv:$rvSwitch@$rvPayerFlag@$rvCohortBucket@$rvForceCloseTime@$rvEnabledNetworks" +
            "&&midIt:$midItSwitch@$midItPayerFlag@$midItCohortBucket@$midItForceCloseTime@$midItEnabledNetworks@$showRvAsMidPuzzleAd@$forceCloseRvInMidItTime"
}
