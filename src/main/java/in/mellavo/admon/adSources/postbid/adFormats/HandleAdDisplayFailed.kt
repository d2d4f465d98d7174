/*
 * Handles a post-bid ad that fails to show. It reports a view_fail event, notifies the callback,
 * then clears the loaded-ad state and asks the model whether to reload.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.util.MediationUtil

internal suspend fun handleAdDisplayFailed(model: PbAdModel, requestId: Int, networkPlacement: String, adUnitId: String) {
    val trackingData = model.commonTrackingValues
    trackingData["requestId"] = requestId.toString()
    trackingData["network"] = model.loadedNetwork
    // Per-impression revenue times 1000 gives the CPM, e.g. 0.0025 becomes 2.5.
    trackingData["current_used_cpm"] = MediationUtil.toNonScientificString(model.loadedRevenue * 1000)
    trackingData["networkPlacementID"] = networkPlacement
    PostBidAds.sendPostBidTracking("view_fail", model.mediationAdType, trackingData)

    model.postBidAdsCallback.onAdDisplayFailed(adUnitId, networkPlacement, requestId)

    // Cleared only after tracking has read loadedNetwork; checkReloadRequired runs last so it sees
    // these flags.
    model.loadedNetwork = ""
    model.loadedRevenue = 0.0
    model.loadedAdUnitDetails = null
    model.adShowCompleted = true
    model.sendingFreshRequest = true
    model.checkReloadRequired()
}
