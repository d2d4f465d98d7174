/*
 * Parses the banner runtime string into one integer, which stays -1 until a parse succeeds.
 */
package `in`.mellavo.admon.feature.banner.adSurfacingBanner

import `in`.mellavo.admon.util.Logger

class AdSurfacingBannerRuntime {
    var bannerStartPuzzle: Int = -1

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:", "AdSurfacing: Banner: loadRuntime: runtimeData - $runtimeData")
        return try {
            // toInt throws on non-integer text such as "3.5", which keeps the previous value and
            // returns false; "12" gives 12.
            bannerStartPuzzle = runtimeData.toInt()
            Logger.d("Feature:", "AdSurfacing: Banner: bannerStartPuzzle $bannerStartPuzzle")
            true
        } catch (e: Exception) {
            Logger.e("Feature:", "AdSurfacing: Banner: error while reading runtime values ", e)
            false
        }
    }

    override fun toString(): String {
        return bannerStartPuzzle.toString()
    }
}
