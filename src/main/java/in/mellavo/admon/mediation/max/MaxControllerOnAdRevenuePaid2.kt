/*
 * Sends a "no_ad" tracking event for an ad unit through the shared mediation API, skipping
 * recently loaded units.
 */
package `in`.mellavo.admon.mediation.max

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit

suspend fun MaxController.onAdRevenuePaid2(adUnit: AdUnit){
    // Only report "no_ad" once the banner has been loaded for at least 30 units of time
    if (bannerController.getAdTimeSinceLoad(adUnit) < 30) {
        return
    }
    val api = AdmonMediation.instance.mediation
    // The elapsed time sent comes from the unit itself, not from the banner controller value
    // checked above.
    api.trackAdWithAdUnit(
        adUnit,
        "no_ad",
        adUnit.adTimeSinceLoad.toString(),
        "",
        ""
    )
}
