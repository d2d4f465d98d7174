/*
 * One tracking vocabulary for the whole ad life cycle (request, load, view, click, close, grant,
 * destroy, banner show/hide, game view requests), used by single mediation, multi-mediation and
 * post-bid alike. Every event goes out as "ad_tracking_max" through Mediation: the ad type from
 * the unit's game placement, the event name, the current screen, then the unit name, an event
 * value, and the unit's request and view counts joined with "@".
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.feature.historicalClient.HistoricalClient
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.MediationUtil

class UnifiedTracking {

    /**
     * Null until initialize is called. Until then, day request counts are reported as 0.
     */
    private var historicalClient: HistoricalClient? = null

    fun initialize(historicalClient: HistoricalClient) {
        this.historicalClient = historicalClient
    }

    /**
     * The last field is requestCount@viewCount@dayRequests@sourceName. For example, a unit with 3
     * requests, 1 view and 12 requests today sends 3@1@12@ followed by its mediation source name.
     */
    private fun track(adUnit: AdUnit, event: String, value: String) {
        val dayRequests = historicalClient?.getAdUnitDayData(adUnit.name)?.requestCount ?: 0
        AdmonMediation.instance.mediation.trackAdWithAdUnit(
            adUnit, event, adUnit.name, value,
            "${adUnit.requestCount}@${adUnit.viewCount}@$dayRequests@${MediationUtil.getMediationSourceName(adUnit.mediationSource)}"
        )
    }

    fun initCallback() {
        // Not tied to a unit: the ad type, unit and extra fields are empty and the value is
        // "success".
        AdmonMediation.instance.mediation.trackAd("", "init_callback", AdmonMediation.instance.applicationData.screen, "success", "", "")
    }

    fun requestTracking(adUnit: AdUnit, requestReason: String) = track(adUnit, "request", requestReason)

    /**
     * The value is the loaded network and the revenue, for example network@revenue.
     */
    fun loadTracking(adUnit: AdUnit) = track(adUnit, "load", "${adUnit.loadedNetwork}@${adUnit.revenue}")

    fun loadSuccess(adUnit: AdUnit, timeSinceRequest: Int) = track(adUnit, "load_success", timeSinceRequest.toString())

    fun loadFail(adUnit: AdUnit, error: String) = track(adUnit, "load_fail", error)

    fun viewRequest(adUnit: AdUnit) = track(adUnit, "view_request", adUnit.loaded.toString())

    /**
     * The value is the revenue text from toNonScientificString, then '@' and the force-close time.
     */
    fun viewTracking(adUnit: AdUnit, revenue: Double, forceCloseTime: Long) =
        track(adUnit, "view", "${MediationUtil.toNonScientificString(revenue)}@$forceCloseTime")

    /**
     * The Int overload widens to Long so both overloads share one format.
     */
    fun viewTracking(adUnit: AdUnit, revenue: Double, forceCloseTime: Int) = viewTracking(adUnit, revenue, forceCloseTime.toLong())

    fun viewFailTracking(adUnit: AdUnit, error: String) = track(adUnit, "view_fail", error)

    /**
     * Creative events skip track. They carry the creative and ad-review ids instead of the counts.
     */
    fun creativeTracking(adUnit: AdUnit, revenue: Double) =
        AdmonMediation.instance.mediation.trackCreativeWithAdUnit(adUnit, "creative", adUnit.name, adUnit.creativeId, adUnit.adReviewCreativeId, MediationUtil.toNonScientificString(revenue))

    /**
     * Sound events use the ad type "sound", the placement name as the unit and the device volume
     * percentage at call time as the value.
     */
    fun trackDeviceVolumePercentage(placementName: String, event: String) {
        AdmonMediation.instance.mediation.trackAd(
            "sound", event, AdmonMediation.instance.applicationData.screen, placementName,
            DeviceUtil.INSTANCE.getDeviceVolumePercentage().toString(), ""
        )
    }

    fun clickTracking(adUnit: AdUnit) = track(adUnit, "click", adUnit.adTimeSinceView.toString())

    /**
     * The value joins the time since view and the force-close flag, for example 42@false.
     */
    fun closeTracking(adUnit: AdUnit, forceClosed: Boolean) = track(adUnit, "close", "${adUnit.adTimeSinceView}@$forceClosed")

    fun grantTracking(adUnit: AdUnit) = track(adUnit, "grant", adUnit.adTimeSinceView.toString())

    fun grantApprovedTracking(adUnit: AdUnit) = track(adUnit, "grant_approved", adUnit.adTimeSinceView.toString())

    fun destroyTracking(adUnit: AdUnit, source: String, destroyReason: String?, count: Int) =
        track(adUnit, "destroy", "$source@${destroyReason ?: ""}@$count")

    /**
     * Null units are skipped, so callers can pass a missing banner.
     */
    fun bannerShow(adUnit: AdUnit?) {
        if (adUnit != null) track(adUnit, "banner_show", adUnit.loadedNetwork)
    }

    fun bannerHidden(adUnit: AdUnit?) {
        if (adUnit != null) track(adUnit, "banner_hidden", adUnit.adTimeSinceView.toString())
    }

    /**
     * Has no ad unit. The ad type and name come from the game placement, and the placement's
     * historical request count, 0 without a client, goes in the last field.
     */
    fun gameViewRequest(gamePlacement: Int) {
        val placementRequests = historicalClient?.getGameRequestCountForPlacement(gamePlacement)?.requestCount ?: 0
        AdmonMediation.instance.mediation.trackAd(
            MediationUtil.getTrackAdType(gamePlacement), "game_view_request", AdmonMediation.instance.applicationData.screen,
            MediationUtil.getNameForGamePlacement(gamePlacement), "", placementRequests.toString()
        )
    }

    /**
     * The flags and the eligibility are joined with '@'; a null eligibility appears as the text
     * "null".
     */
    fun multiMedPlacementTypeInfo(interstitialPostBid: Boolean, rewardedPostBid: Boolean, audioSurfacingEligibility: Any?) {
        AdmonMediation.instance.mediation.trackAd("", "multi_med_placement_info", AdmonMediation.instance.applicationData.screen,
            "$interstitialPostBid@$rewardedPostBid@$audioSurfacingEligibility", "", "")
    }

    /**
     * The value of the init event is the banner's ad unit id.
     */
    fun multiMedAdUnitInit(adUnitBanner: AdUnitBanner) = track(adUnitBanner, "init", adUnitBanner.adUnitId)
}
