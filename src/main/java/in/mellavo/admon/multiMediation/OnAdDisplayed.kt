/*
 * Handles an ad-shown event for a named ad unit, and ignores names that match no unit. For ad
 * types 1, 3 and 4 it marks that a full-screen ad is playing, records creative and device-volume
 * tracking, notifies the feature controller and stores the placement name as screenAfterAppPause.
 * Every matched unit then gets view tracking, a view timestamp and a higher view count. The event
 * is then routed by gamePlacement to the matching placement controller and, for every placement
 * except 2, to the app's listeners.
 */
package `in`.mellavo.admon.multiMediation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

suspend fun MultiMediationDecisionMaker.onAdDisplayed(mediationSource: Int, adUnitName: String, revenue: Double) {
    Logger.d(
        "MultiMediation:",
        "decisionMaker: onAdDisplayed received for source:$mediationSource name:$adUnitName, revenue:$revenue"
    )

    val adunit = getAdUnitForAdUnitName(adUnitName)

    adunit?.let { unit ->

        var forceCloseTime = -1
        // forceCloseTime stays -1 unless the type is 1, 3 or 4 and a force-close feature exists,
        // and viewTracking receives it either way.
        if (unit.mediationAdType == 1 || unit.mediationAdType == 3 || unit.mediationAdType == 4) {
            isAnyFullScreenAdPlaying = true
            val forceClose = AdmonMediation.getInstance().featureController.forceCloseFeature
            if (forceClose != null) {
                forceCloseTime = forceClose.forceCloseTime
            }
            AdmonMediation.getInstance().featureController.unifiedTrackingFeature.creativeTracking(unit, revenue)
            // Placement 5 is tracked under the fixed label MID_INTERSTITIAL instead of the unit's
            // own name.
            val placementName = if (unit.gamePlacement == 5) "MID_INTERSTITIAL" else unit.name
            AdmonMediation.getInstance().featureController.unifiedTrackingFeature.trackDeviceVolumePercentage(
                placementName,
                "start"
            )
            AdmonMediation.getInstance().featureController.onAdDisplayed(unit)
            AdmonMediation.getInstance().mediation.mediationData.screenAfterAppPause =
                MediationUtil.getNameForGamePlacement(unit.gamePlacement)
        }

        // This runs for every ad type, after the full-screen block, so it receives any
        // forceCloseTime read there.
        AdmonMediation.getInstance().featureController.unifiedTrackingFeature.viewTracking(unit, revenue, forceCloseTime)

        unit.setViewTimeStamp()
        unit.incViewCount()

        // A gamePlacement outside 1–5 reaches no controller or listener, placement 2 notifies only
        // the banner controller, and the app-open controller is not given the unit name.
        when {
            unit.gamePlacement == 1 -> {
                interstitialPlacementController.onAdDisplayed(adUnitName)
                AdmonMediation.getInstance().mediationListeners?.onInterstitialAdDisplayed()
            }
            unit.gamePlacement == 2 ->
                bannerPlacementController.onAdDisplayed(adUnitName)

            unit.gamePlacement == 3 -> {
                rewardedPlacementController.onAdDisplayed(adUnitName)
                AdmonMediation.getInstance().mediationListeners?.onRewardedVideoAdDisplayed()
            }

            unit.gamePlacement == 4 -> {
                appOpenPlacementController.onAdDisplayed()
                AdmonMediation.getInstance().mediationListeners?.onAppOpenAdDisplayed()
            }

            unit.gamePlacement == 5 -> {
                midPuzzlePlacementController.onAdDisplayed(adUnitName)
                AdmonMediation.getInstance().mediationListeners?.onMidPuzzleAdDisplayed()
            }
        }
    }
}
