/*
 * Keeps a queue of tracking events in memory, saves it as JSON text to a file, and hands out
 * batches for sending. addTracking drops an event identical to the one just before it, numbers it
 * with a wrapping index, queues it and records it in a bounded history. A sender reads the head
 * with getPendingTracking, then drops what it sent with removeTracking, which checks a matching
 * trackId. Changes set a dirty flag that saveData checks, copying the data under dataMutex and
 * writing the file outside that lock. loadData replaces the whole store, so events added before it
 * runs are lost.
 */
package `in`.mellavo.admon.util.tracking

import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.tracking.model.TrackingDataStore
import `in`.mellavo.admon.util.tracking.model.TrackingEvent
import `in`.mellavo.admon.util.tracking.model.TrackingMetadata

import kotlin.math.min

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import kotlinx.serialization.json.Json

/**
 * Manages persistence and retrieval of tracking data using file storage
 */
class TrackingDataManager {
    
    private var trackingDataStore = TrackingDataStore()
    /**
     * saveMutex lets only one save run at a time; dataMutex guards the pending queue, the history
     * and the recent cache, and is taken inside saveMutex, never the other way round.
     */
    private val saveMutex = Mutex()
    private val dataMutex = Mutex()
    @Volatile
    private var isDirty = false


    // In-memory cache for recent tracking events
    private val recentTrackingCache = mutableListOf<String>()

    // Track duplicate tracking counts
    private val dupTrackingMap = mutableMapOf<String, Int>()
    /**
     * Total of dropped duplicates across all keys; dupTrackingMap holds the same count split by
     * event key.
     */
    private var dupTrackingCount = 0
    /**
     * Adds tracking event to pending list with deduplication
     */
    suspend fun addTracking(event: TrackingEvent): Boolean {
        return dataMutex.withLock {
            // Only the most recent event is compared, so A, A drops the second A while A, B, A
            // keeps all three.
            val comparisonString = event.toComparisonString()
            
            // Check for duplicates in recent cache
            val isDuplicate = recentTrackingCache.isNotEmpty() && recentTrackingCache.last() == comparisonString
            
            if (isDuplicate) {
                val key = event.k
                dupTrackingMap[key] = (dupTrackingMap[key] ?: 0) + 1
                dupTrackingCount++
                Logger.d("Util:", "Tracking: TrackingDataManager: Duplicate tracking detected: $key")
                return@withLock false
            }
            
            // Add to recent cache, evicting the oldest entry
            recentTrackingCache.add(comparisonString)
            // Keeps the cache at 100 entries, dropping the oldest from the front.
            if (recentTrackingCache.size > 100) {
                recentTrackingCache.removeAt(0)
            }
            
            // Only accepted events take an index, so dropped duplicates leave no gaps in the
            // numbering.
            val currentTrackIndex = getNextTrackingIndex()
            val metadata = TrackingMetadata(event, currentTrackIndex)
            
            trackingDataStore.pendingTracking.add(metadata)
            addToLastNTracking(event)
            markDirty()
            return@withLock true
        }
    }
    
    /**
     * Gets pending tracking events
     */
    suspend fun getPendingTracking(maxCount: Int): List<TrackingMetadata> = dataMutex.withLock {
        // take returns a new list, so later removals from the queue do not change the batch the
        // caller holds.
        val actualCount = min(maxCount, trackingDataStore.pendingTracking.size)
        trackingDataStore.pendingTracking.take(actualCount)
    }
    
    /**
     * Removes up to savedCount pending tracking events if the first one has the given trackId
     */
    suspend fun removeTracking(savedCount: Int, trackId: Int): Unit = dataMutex.withLock {
        if (trackingDataStore.pendingTracking.isEmpty()) return@withLock
        
        val firstTrackId = trackingDataStore.pendingTracking[0].trackId
        // The head's trackId must match the one the sender saw. With the head at 7,
        // removeTracking(3, 7) drops three events, while removeTracking(3, 5) only logs and
        // removes nothing.
        if (firstTrackId == trackId) {
            val removeCount = min(savedCount, trackingDataStore.pendingTracking.size)
            repeat(removeCount) {
                if (trackingDataStore.pendingTracking.isNotEmpty()) {
                    trackingDataStore.pendingTracking.removeAt(0)
                }
            }
            markDirty()
            Logger.d("Util:", "Tracking: TrackingDataManager: Removed $removeCount tracking events. ${trackingDataStore.pendingTracking.size} remaining")
        } else {
            Logger.w("Util:", "Tracking: TrackingDataManager: TrackId mismatch. Expected $trackId, got $firstTrackId")
        }
    }
    
    /**
     * Updates last sync timestamps
     */
    fun updateLastSync(serverTime: Long, localTime: Long) {
        trackingDataStore = trackingDataStore.copy(
            lastSync = serverTime,
            localLastSync = localTime
        )
        markDirty()
    }
    
    /**
     * Gets last sync timestamp
     */
    fun getLastSync(): Long {
        return trackingDataStore.lastSync
    }
    
    /**
     * Gets last local sync timestamp
     */
    fun getLocalLastSync(): Long {
        return trackingDataStore.localLastSync
    }
    
    /**
     * Gets pending tracking count
     */
    suspend fun getPendingCount(): Int = dataMutex.withLock {
        trackingDataStore.pendingTracking.size
    }
    
    /**
     * Loads tracking data from file
     */
    fun loadData(): Boolean {
        return try {
            val fileName = "tracking_data.bin"
            val fileContent = FileManager.readFile(fileName)

            // An empty read counts as no saved data, so the store is reset and false is returned.
            if (fileContent.isEmpty()) {
                Logger.d("Util:", "Tracking: TrackingDataManager: No persisted tracking data found")
                trackingDataStore = TrackingDataStore()
                return false
            }
            
            // A decode failure goes to the catch below, which also resets the store, so this
            // method returns false rather than throwing.
            trackingDataStore = Json.decodeFromString(TrackingDataStore.serializer(), fileContent)
            Logger.d("Util:", "Tracking: TrackingDataManager: Loaded ${trackingDataStore.pendingTracking.size} pending tracking events")
            true
        } catch (e: Exception) {
            Logger.e("Util:", "Tracking: TrackingDataManager: Failed to load tracking data", e)
            trackingDataStore = TrackingDataStore()
            false
        }
    }
    
    /**
     * Saves tracking data to file if data has changed
     */
    suspend fun saveData(): Unit = saveMutex.withLock {
        // Returns without writing when nothing has changed since the last snapshot.
        if (!isDirty) return@withLock

        try {
            // Create a snapshot of the data under dataMutex to ensure a consistent state
            val dataSnapshot = dataMutex.withLock {
                // The flag is cleared inside the lock, before copying, so any change made after
                // the snapshot sets it again and the next save picks it up.
                isDirty = false // Reset dirty flag now that we're capturing the state
                // Copies both lists so that encoding outside the lock cannot see the queue or
                // history change partway through.
                trackingDataStore.copy(
                    pendingTracking = trackingDataStore.pendingTracking.toMutableList(),
                    lastNTracking = trackingDataStore.lastNTracking.toMutableList()
                )
            }

            val serialized = Json.encodeToString(TrackingDataStore.serializer(), dataSnapshot)
            val fileName = "tracking_data.bin"

            FileManager.writeFile(fileName, serialized)
            Logger.d("Util:", "Tracking: TrackingDataManager: Saved ${dataSnapshot.pendingTracking.size} pending tracking events")
        } catch (e: Exception) {
            // Setting the flag again makes the next saveData call retry the write.
            Logger.e("Util:", "Tracking: TrackingDataManager: Failed to save tracking data", e)
            // If saving failed, we should mark it as dirty again
            isDirty = true
        }
    }
    
    /**
     * Marks data as dirty
     */
    private fun markDirty() {
        isDirty = true
    }
    
    /**
     * Gets next tracking index and increments it
     */
    private fun getNextTrackingIndex(): Int {
        // The index wraps to 0 after 9999999.
        val newIndex = (trackingDataStore.trackingIndex + 1) % 10000000
        trackingDataStore = trackingDataStore.copy(trackingIndex = newIndex)
        return newIndex
    }
    
    /**
     * Adds tracking to last N tracking history
     */
    private fun addToLastNTracking(event: TrackingEvent) {
        val currentList = trackingDataStore.lastNTracking
        val currentIndex = trackingDataStore.lastNTrackingCount

        // The list can only hold more than 500 entries if the loaded data had them, in which case
        // the history restarts with just this event.
        if (currentList.size > 500) {
            // Safety check
            currentList.clear()
            currentList.add(event)
            trackingDataStore = trackingDataStore.copy(
                lastNTracking = currentList,
                lastNTrackingCount = 0
            )
        } else {
            // Once the list is full, the running count mod 500 picks the slot. Count 500
            // overwrites slot 0 and count 501 overwrites slot 1, so the oldest entry is always
            // replaced.
            if (currentList.size == 500) {
                // Replace oldest entry (circular buffer)
                currentList[currentIndex % 500] = event
            } else {
                // Add new entry
                currentList.add(event)
            }

            // The list was changed in place; copy stores the same list together with the advanced
            // count.
            trackingDataStore = trackingDataStore.copy(
                lastNTracking = currentList,
                lastNTrackingCount = currentIndex + 1
            )
        }
    }
}
