/*
 * Everything TrackingDataManager persists to tracking_data.bin: the upload queue, the ring of the
 * last events, the running index and the server and local times of the last sync.
 */
package `in`.mellavo.admon.util.tracking.model

import kotlinx.serialization.Serializable

@Serializable
data class TrackingDataStore(
    val pendingTracking: MutableList<TrackingMetadata> = mutableListOf(),
    val lastNTracking: MutableList<TrackingEvent> = mutableListOf(),
    val lastNTrackingCount: Int = 0,
    val trackingIndex: Int = 0,
    val lastSync: Long = 0L,
    val localLastSync: Long = 0L
)
