/*
 * Uploads locally queued tracking events to a server in batches and trims the local queue
 * according to the server's reply. syncPendingTracking decides whether to send, based on the
 * tracking id, connectivity, 30-unit time windows and a counter of skipped calls. When it sends,
 * batchAndSendTracking reads up to 500 pending entries, flattens them into one sanitized string
 * and posts it with a small parameter map. The callback completes workerSyncResult; on success,
 * handleSyncResponse records sync times, removes entries and persists. On failure while the app is
 * paused with a DNS-like error, a background sync is scheduled unless a worker is already
 * executing.
 */
package `in`.mellavo.admon.util.tracking

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.DownloadManager
import `in`.mellavo.admon.util.DownloadManagerCallback
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.model.TrackingEvent
import `in`.mellavo.admon.util.tracking.model.TrackingMetadata
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class TrackingSyncManager(
    private val trackingDataManager: TrackingDataManager
) {
    /**
     * Counts calls that returned early or sent nothing. It is reset only when a batch starts. Once
     * it exceeds 3, the next call that gets past the tracking-id and online check sends even
     * inside the 30-unit throttle window.
     */
    private var syncMethodFailedCalls = 0
    /**
     * Start time of the last batch sent by this instance. At 0 the start-window check only blocks
     * when the current timestamp is 30 or less.
     */
    private var lastSyncStart: Long = 0

    /**
     * Completed with true as soon as the server answers, before the reply is parsed, and with
     * false on request failure. Calls that never reach the request leave it untouched.
     */
    @Volatile
    var workerSyncResult: CompletableDeferred<Boolean>? = null

    /**
     * While true, a DNS failure in the background does not schedule another background sync.
     */
    @Volatile
    var isWorkerExecuting: Boolean = false

    suspend fun syncPendingTracking(fromServerAck: Boolean = false, force: Boolean = false) {
        val trackingId = AdmonMediation.instance.admonConfig.trackingId()
        val online = DeviceUtil.INSTANCE.isOnline()

        // With force set, a missing tracking id or being offline does not stop the attempt;
        // otherwise the call counts as skipped.
        if ((trackingId.isEmpty() || !online) && !force) {
            syncMethodFailedCalls++
            Logger.d(
                "Util:",
                "Tracking: TrackingSyncManager: Sync skipped - " +
                        "trackingId=${trackingId}, online=${online}"
            )
            return
        }

        val currentTimestamp = MediationUtil.currentTimestamp
        val timeSinceLastSync = currentTimestamp - trackingDataManager.getLastSync()
        val timeSinceLocalLastSync = currentTimestamp - trackingDataManager.getLocalLastSync()
        val timeSinceSyncStart = currentTimestamp - lastSyncStart

        // Throttle example: lastSync and localLastSync are both 100 and now is 120, so both gaps
        // are at most 30 and sending is blocked. At 140 it is allowed unless a batch started
        // within the last 30. A localLastSync later than now disables the first clause.
        val shouldSync = !(
            (timeSinceLastSync <= 30 && timeSinceLocalLastSync <= 30 && trackingDataManager.getLocalLastSync() <= currentTimestamp)
                || timeSinceSyncStart <= 30
            )
        val pendingCount = trackingDataManager.getPendingCount()

        // The override flags only bypass the throttle; nothing is sent when there are no pending
        // entries.
        if (pendingCount > 0 && (shouldSync || fromServerAck || force || syncMethodFailedCalls > 3)) {
            Logger.d(
                "Util:",
                "Tracking: TrackingSyncManager: Starting sync. Pending count: $pendingCount"
            )
            syncMethodFailedCalls = 0
            // Set before the request, so a second call within 30 units is throttled even while the
            // first reply is still outstanding.
            lastSyncStart = currentTimestamp
            batchAndSendTracking()
        } else {
            syncMethodFailedCalls++
        }
    }

    suspend fun forceSyncToServer() {
        Logger.d("Util:", "Tracking: TrackingSyncManager: Force sync triggered")
        syncPendingTracking(fromServerAck = false, force = true)
    }

    /**
     * Batches tracking entries and sends to server.
     */
    private suspend fun batchAndSendTracking() {
        // At most 500 entries go in one request; any remaining entries wait for a later sync.
        val pendingTracking = trackingDataManager.getPendingTracking(500)

        if (pendingTracking.isEmpty()) {
            Logger.d("Util:", "Tracking: TrackingSyncManager: No pending tracking to sync")
            return
        }

        val trackingData = buildTrackingDataString(pendingTracking)
        val trackId = pendingTracking[0].trackId

        // The first entry supplies rid and b for the whole request.
        val payload = buildRequestPayload(trackingData, trackId, pendingTracking[0].trackingEvent)

        DownloadManager.sendInsecureRequest(
            url = AdmonMediation.instance.admonConfig.trackingServerUrl(),
            controller = "track",
            action = "sync",
            data = payload.toMutableMap(),
            userHashParams = AdmonMediation.instance.admonConfig.userHashParams(),
            callback = object : DownloadManagerCallback {
                override fun onSuccess(data: String) {
                    workerSyncResult?.complete(true)
                    // handleSyncResponse suspends, so it is launched separately; its exceptions
                    // are only logged.
                    ExecutorUtil.launchState(
                        block = {
                            handleSyncResponse(data, trackId)
                        },
                        onError = { e ->
                            Logger.e("Util:", "Tracking: TrackingSyncManager: Failed to handle sync response", e)
                        }
                    )
                }

                override fun onFailure(error: String?) {
                    val appPauseTime = AdmonMediation.instance.applicationData.getAppPauseTime()
                    val isPaused = AdmonMediation.instance.applicationData.getAppPause()
                    // Used only for the log line; it is 0 when the app is not paused or no pause
                    // time was recorded.
                    val timeSincePause = if (isPaused && appPauseTime > 0) {
                        MediationUtil.currentTimestamp - appPauseTime
                    } else 0L
                    Logger.w(
                        "Util:",
                        "Tracking: TrackingSyncManager: Sync failed - $error | " +
                                "isPaused=$isPaused, timeSincePause=${timeSincePause}s"
                    )
                    workerSyncResult?.complete(false)

                    // Fallback: if app is in background + DNS failure, schedule WorkManager
                    if (isPaused && isDnsError(error) && !isWorkerExecuting) {
                        Logger.d("Util:", "Tracking: TrackingSyncManager: DNS error in background, scheduling WorkManager")
                        AdmonMediation.instance.utilPlatform.scheduleBackgroundSync()
                    }
                }
            }
        )
    }

    /**
     * Checks if the error is DNS-related (no network connectivity).
     */
    private fun isDnsError(error: String?): Boolean {
        if (error == null) return false
        // Case-insensitive substring match. For example, "java.net.UnknownHostException: ..."
        // matches through "UnknownHostException" and "hostname"-free text can still match through
        // "DNS".
        val dnsIndicators = listOf("hostname", "UnknownHostException", "DNS", "Unable to resolve host", "getaddrinfo")
        return dnsIndicators.any { error.contains(it, ignoreCase = true) }
    }

    /**
     * Builds the request payload.
     */
    private fun buildRequestPayload(
        trackingData: String,
        trackId: Int,
        firstEntry: TrackingEvent
    ): Map<String, String> {
        val payload = mutableMapOf<String, String>()
        // An empty rid falls back to the configured tracking id, the same rule used for each entry
        // in the data string.
        payload["rid"] = firstEntry.rid.ifEmpty {
            AdmonMediation.instance.admonConfig.trackingId()
        }
        payload["gps"] = AdmonMediation.instance.admonConfig.syncId()
        payload["gid"] = AdmonMediation.instance.admonConfig.gameId().toString()
        payload["cli"] = MediationUtil.trackingClient.toString()
        payload["or"] = "0"
        payload["b"] = firstEntry.b
        payload["cc_tz"] = MediationUtil.timezoneOffset.toString()
        payload["tr"] = trackingData
        payload["tid"] = trackId.toString()
        return payload
    }

    /**
     * Builds the tracking data string: colon-separated values per entry, each entry ending with "^".
     */
    private fun buildTrackingDataString(pendingTracking: List<TrackingMetadata>): String {
        // Each entry becomes twelve fields, each followed by ":", then "^". Two entries give
        // "r1:…:co1:^r2:…:co2:^".
        val sb = StringBuilder()
        for (trackingEntry in pendingTracking) {
            val entry = trackingEntry.trackingEvent
            val rid = entry.rid.ifEmpty { AdmonMediation.instance.admonConfig.trackingId() }
            sb.append(rid)
            sb.append(":")
            sb.append(entry.k)
            sb.append(":")
            sb.append(entry.p)
            sb.append(":")
            sb.append(entry.c)
            sb.append(":")
            sb.append(entry.o)
            sb.append(":")
            sb.append(entry.f)
            sb.append(":")
            sb.append(entry.g)
            sb.append(":")
            sb.append(entry.s)
            sb.append(":")
            sb.append(entry.b)
            sb.append(":")
            sb.append(entry.cc)
            sb.append(":")
            sb.append(entry.oid)
            sb.append(":")
            sb.append(entry.co)
            sb.append(":")
            sb.append("^")
        }
        return sanitizeTrackingData(sb.toString())
    }

    /**
     * Sanitizes tracking data by replacing every character outside the allowed set with "-".
     */
    private fun sanitizeTrackingData(data: String): String {
        // For example, a space or "/" inside a field becomes "-"; ":" and "^" are in the allowed
        // set, so they pass through unchanged.
        val pattern = Regex("[^a-zA-Z0-9_:^.~@]")
        return pattern.replace(data, "-")
    }

    /**
     * Handles the sync response from server.
     */
    private suspend fun handleSyncResponse(response: String, firstTrackId: Int) {
        try {
            // A reply that is not a JSON object throws and ends in the catch below, so nothing is
            // removed or saved.
            val json = Json.parseToJsonElement(response).jsonObject

            // String.toBoolean yields true only for "true", ignoring case, so "1" or a missing "s"
            // counts as failure.
            val success = json["s"]?.jsonPrimitive?.content?.toBoolean() ?: false
            val action = json["a"]?.jsonPrimitive?.content ?: ""

            if (action.isNotEmpty() && action != "sync") {
                Logger.d("Util:", "Tracking: TrackingSyncManager: Response action: $action")
            }

            val data = json["d"]?.jsonObject
            if (data == null) {
                Logger.w("Util:", "Tracking: TrackingSyncManager: No data in response")
                return
            }

            // A non-numeric value makes toInt throw, which skips both the removal and the save.
            val savedCount = data["savedCount"]?.jsonPrimitive?.content?.toInt() ?: 0
            val trackId = data["trackId"]?.jsonPrimitive?.content?.toInt() ?: 0
            val lastSync = data["lastSync"]?.jsonPrimitive?.content?.toLong() ?: 0L

            Logger.d("Util:", "Tracking: TrackingSyncManager: Sync response - success=$success, savedCount=$savedCount, trackId=$trackId")

            val currentTimestamp = MediationUtil.currentTimestamp
            // Sync times are updated even when the server reports failure; a missing lastSync is
            // stored as 0.
            trackingDataManager.updateLastSync(lastSync, currentTimestamp)

            if (success) {
                // The count and trackId come from the server reply, not from the batch that was
                // sent.
                trackingDataManager.removeTracking(savedCount, trackId)
            } else {
                Logger.w("Util:", "Tracking: TrackingSyncManager: Server reported failure, removing 1 entry")
                // On a reported failure only one entry is dropped, using the server's trackId.
                trackingDataManager.removeTracking(1, trackId)
            }

            // Persist right after the removal.
            trackingDataManager.saveData()

        } catch (e: Exception) {
            Logger.e("Util:", "Tracking: TrackingSyncManager: Failed to parse sync response", e)
        }
    }
}
