/*
 * Sends post-bid events to tracking under the key "ad_tracking_pb": the event as category, the
 * ad type as format, request id, network and CPM in their own fields and all values as JSON
 * context.
 */
package `in`.mellavo.admon.adSources.postbid

import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject

class PostBidTrackingHandler(private val decisionMaker: MultiMediationDecisionMaker) {

    fun sendPostBidTracking(trackC: String, adType: Int, data: Map<String, String>) {
        TrackingManager.instance.track(
            "ad_tracking_pb",
            data["requestId"] ?: "",
            trackC,
            data["network"] ?: "",
            MediationUtil.getTrackAdType(adType),
            data["current_used_cpm"] ?: "",
            "",
            JsonObject(data.mapValues { JsonPrimitive(it.value) }).toString()
        )
    }
}
