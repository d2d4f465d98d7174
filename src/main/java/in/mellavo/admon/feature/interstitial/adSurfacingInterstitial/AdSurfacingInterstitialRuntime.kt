/*
 * Parses a runtime string of the form start:bucket:frequency:cooldown into four public fields, and
 * toString rebuilds that same form for health reporting.
 */
package `in`.mellavo.admon.feature.interstitial.adSurfacingInterstitial

import `in`.mellavo.admon.util.Logger

class AdSurfacingInterstitialRuntime {
    var interstitialStartPuzzle = 0
    var interstitialPuzzleBucket = ""
    var interstitialFrequency = ""
    var interstitialCooldown = ""

    /**
     * Returns true only when there are at least four fields and the first one parses as an Int.
     */
    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "AdSurfacing: Interstitial: loadRuntime: runtimeData - $runtimeData")
        try {
            val runtimeDataList = runtimeData.split(":")
            // Fields beyond the fourth are ignored: "3:a:b:c:d" loads start 3, bucket "a",
            // frequency "b" and cooldown "c", and drops "d".
            if (runtimeDataList.size < 4) return false

            // A non-numeric first field throws here before any assignment, so all four fields keep
            // their previous values and the method returns false.
            interstitialStartPuzzle = runtimeDataList[0].toInt()
            interstitialPuzzleBucket = runtimeDataList[1]
            interstitialFrequency = runtimeDataList[2]
            interstitialCooldown = runtimeDataList[3]

            Logger.d("Feature:", "AdSurfacing: Interstitial: interstitialStartPuzzle $interstitialStartPuzzle")
            Logger.d("Feature:", "AdSurfacing: Interstitial: interstitialPuzzleBucket $interstitialPuzzleBucket")
            Logger.d("Feature:", "AdSurfacing: Interstitial: interstitialFrequency $interstitialFrequency")
            Logger.d("Feature:", "AdSurfacing: Interstitial: interstitialCooldown $interstitialCooldown")
        } catch (e: Exception) {
            Logger.e("Feature:", "AdSurfacing: Interstitial: error while reading runtime values ", e)
            return false
        }
        return true
    }

    override fun toString(): String {
        return "$interstitialStartPuzzle:$interstitialPuzzleBucket:$interstitialFrequency:$interstitialCooldown"
    }
}
