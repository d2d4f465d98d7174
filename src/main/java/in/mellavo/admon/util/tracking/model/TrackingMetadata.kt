/*
 * A pending event with the running index it was stored under; the server acknowledges uploads by
 * that index.
 */
package `in`.mellavo.admon.util.tracking.model

import kotlinx.serialization.Serializable

@Serializable
data class TrackingMetadata(
    val trackingEvent: TrackingEvent,
    val trackId: Int
)
