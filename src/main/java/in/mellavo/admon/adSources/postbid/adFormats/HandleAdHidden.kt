/*
 * Handles a closed post-bid ad. It reports close, and for qualifying units also reports a grant,
 * then notifies the callback, clears the loaded state and checks for a reload.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.util.MediationUtil

internal suspend fun handleAdHidden(model: PbAdModel, requestId: Int, networkPlacement: String, adUnitId: String) {
    val trackingData = model.commonTrackingValues
    trackingData["requestId"] = requestId.toString()
    trackingData["network"] = model.loadedNetwork
    trackingData["networkPlacementID"] = networkPlacement
    PostBidAds.sendPostBidTracking("close", model.mediationAdType, trackingData)

    val loadedAdUnit = model.decisionMaker.getAdUnitForAdUnitId(adUnitId)
    // Grant runs only when the unit is found, has these type and placement values, and is not
    // RV_BACKFILL.
    if (loadedAdUnit != null && loadedAdUnit.mediationAdType == 1 && loadedAdUnit.gamePlacement == 3 &&
        loadedAdUnit.name != "RV_BACKFILL"
    ) {
        // Zero means no start time was recorded, which gives an empty value; otherwise the value
        // is whole seconds elapsed, e.g. 12,800 ms becomes 12.
        val adDisplayTime: String =
            if (model.adDisplayTime == 0L) ""
            else ((MediationUtil.currentTimestampMs - model.adDisplayTime) / 1000).toInt().toString()
        trackingData["adDisplayTime"] = adDisplayTime
        PostBidAds.sendPostBidTracking("grant", model.mediationAdType, trackingData)
        AdmonMediation.instance.featureController.unifiedTracking.grantTracking(loadedAdUnit)
    }

    model.postBidAdsCallback.onAdHidden(adUnitId, networkPlacement, requestId)

    model.loadedNetwork = ""
    model.loadedRevenue = 0.0
    model.loadedAdUnitDetails = null
    model.adShowCompleted = true
    model.sendingFreshRequest = true
    // Zeroed so the next ad's duration does not reuse this start time.
    model.adDisplayTime = 0
    model.checkReloadRequired()
}
