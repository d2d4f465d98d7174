/*
 * Collects analytics events, cleans their fields and hands them to a data manager for storage,
 * while a sync manager uploads pending ones every 30 seconds. Until initialize has run, track only
 * keeps each event as its list of fields in an in-memory queue. initialize builds both
 * managers, loads stored data, reads the build number, marks itself ready, replays the queue
 * through track and starts the scheduler. After that, each track call builds a TrackingEvent right
 * away and starts a background task that adds it and saves only when the add succeeds.
 */
package `in`.mellavo.admon.util.tracking

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.model.TrackingEvent
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Main tracking system coordinator for analytics events
 * 
 * Provides event tracking with storage and scheduled synchronization.
 */
class TrackingManager private constructor() {
    
    companion object {
        /**
         * Kotlin's default lazy mode is synchronized, so only one TrackingManager is built even if
         * several threads reach instance first at the same time.
         */
        val instance: TrackingManager by lazy {
            TrackingManager()
        }
    }
    
    /**
     * Set to true only inside initialize while initLock is held; track and forceSyncToServer read
     * it to choose between queuing or refusing and doing real work.
     */
    @Volatile
    private var initDone = false
    /**
     * Both managers stay unset until initialize runs, so calling getSyncManager earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var trackingDataManager: TrackingDataManager
    private lateinit var trackingSyncManager: TrackingSyncManager
    private val initLock = Mutex()
    /**
     * "0" marks the build number as not yet read; initialize sets it, and createTrackingEvent
     * reads it again whenever it is still "0".
     */
    private var versionCode: String = "0"
    
    // Critical tracking queue for events before initialization
    private val criticalTracking = mutableListOf<List<String>>()
    
    /**
     * Get sync manager for external access
     */
    fun getSyncManager(): TrackingSyncManager = trackingSyncManager
    
    /**
     * Create tracking event with all fields populated
     */
    private fun createTrackingEvent(
        k: String,
        p: String, 
        c: String,
        o: String,
        f: String,
        g: String,
        s: String,
        co: String,
        oid: String
    ): TrackingEvent {
        val sanitizedK = sanitizeTrackingField(k)
        val sanitizedP = sanitizeTrackingField(p)
        val sanitizedC = sanitizeTrackingField(c)
        val sanitizedO = sanitizeTrackingField(o)
        val sanitizedF = sanitizeTrackingField(f)
        val sanitizedG = sanitizeTrackingField(g)
        val sanitizedS = sanitizeTrackingField(s)
        val sanitizedCo = sanitizeTrackingField(co)
        val sanitizedOid = sanitizeTrackingField(oid)
        
        val currentTimestamp = MediationUtil.currentTimestamp // Current time
        val projectId = AdmonMediation.instance.admonConfig.trackingId() // Project identifier
        
        // Get version code
        if (versionCode == "0") {
            // If the build number itself is 0, the cached value stays "0", so this read happens
            // again for every event.
            versionCode = AdmonMediation.instance.applicationData.getBuildNumber().toString()
        }
        
        // The timestamp is taken here, so a queued event replayed during initialize carries the
        // replay time rather than the time of the original track call.
        return TrackingEvent(
            k = sanitizedK,                    // Key - Main event name
            p = sanitizedP,                    // Parameter - Sub-event or attempt count
            c = sanitizedC,                    // Category - Provider name
            o = sanitizedO,                    // Object - Custom parameter
            f = sanitizedF,                    // Format - Ad type
            g = sanitizedG,                    // Group - Tag information
            s = sanitizedS,                    // State - Platform identifier
            versionCode = versionCode,         // Version code as string
            timestamp = currentTimestamp,      // Current timestamp
            projectId = projectId,             // Project identifier
            retry = 0,                         // Initial retry count
            co = sanitizedCo,                  // Context identifier
            oid = sanitizedOid                 // Order/session ID
        )
    }
    
    /**
     * Process critical tracking events that were queued before initialization
     */
    private fun processCriticalTracking() {
        // By now initDone is already true, so each replayed track call stores the event instead of
        // queuing it again.
        for (event in criticalTracking) {
            val parts = event
            // Each queued event holds its nine fields as they were passed.
            if (parts.size >= 9) {
                track(
                    k = parts[0],
                    p = parts[1], 
                    c = parts[2],
                    o = parts[3],
                    f = parts[4],
                    g = parts[5],
                    s = parts[6],
                    co = parts[7],
                    oid = parts[8]
                )
            } else {
                Logger.w("Util:", "Tracking: Invalid critical tracking format: $event")
            }
        }
        // The queue is emptied only after the whole loop, so each queued event is replayed once.
        criticalTracking.clear()
    }
    
    /**
     * Sanitize tracking field to remove invalid characters
     * Replaces every character other than letters, digits, underscore, dot and @ with a dash
     */
    private fun sanitizeTrackingField(input: String): String {
        // For example, "ad unit/2:x" becomes "ad-unit-2-x", because the space, the slash and the
        // colon each become a dash.
        return input.replace(Regex("[^a-zA-Z0-9_.@]"), "-")
    }
    
    /**
     * Start scheduled sync operations (every 30 seconds)
     */
    private fun startSyncScheduler() {
        ExecutorUtil.scheduleRoutineTask(
            runnable = {
                trackingSyncManager.syncPendingTracking()
            },
            delayMillis = 30000L,
            onError = { error ->
                Logger.e("Util:", "Tracking: Scheduled sync failed", error)
            }
        )
    }
    
    /**
     * Force immediate synchronization
     */
    suspend fun forceSyncToServer() {
        // Before initialize, trackingSyncManager has no value, so returning here avoids a lateinit
        // access exception.
        if (!initDone) {
            Logger.w("Util:", "Tracking: Cannot force sync - not initialized")
            return
        }
        
        Logger.d("Util:", "Tracking: Force sync triggered")
        trackingSyncManager.forceSyncToServer()
    }
    
    // MARK: - Public API
    
    /**
     * Initialize tracking system
     */
    suspend fun initialize() {
        // Concurrent initialize calls run one at a time; a later call sees initDone and returns.
        // The early return leaves withLock, which still releases the lock.
        initLock.withLock {
            if (initDone) {
                Logger.d("Util:", "Tracking: Already initialized")
                return
            }
            
            Logger.d("Util:", "Tracking: Initializing")
            
            // Initialize data and sync managers
            trackingDataManager = TrackingDataManager()
            // The sync manager gets the same data manager instance, so it works on the events that
            // track stores.
            trackingSyncManager = TrackingSyncManager(trackingDataManager)
            
            // Load existing tracking data
            trackingDataManager.loadData()
            
            // Initialize version code
            versionCode = AdmonMediation.instance.applicationData.getBuildNumber().toString()
            
            // This must be set before the queue is replayed. Otherwise the replayed track calls
            // would append to the list being iterated, which throws
            // ConcurrentModificationException.
            synchronized(criticalTracking) { initDone = true }
            
            // Process critical events queued before initialization
            processCriticalTracking()
            
            // Start scheduled sync operations (every 30 seconds)
            startSyncScheduler()
            
            Logger.d("Util:", "Tracking: Initialization complete")
        }
    }
    
    /**
     * Track event with all parameters (opt can be blank)
     * 
     * @param k Key - event name
     * @param p Sub-parameter or attempt count
     * @param c Provider
     * @param o Custom parameter
     * @param f Ad type
     * @param g Ad tag
     * @param s Platform
     * @param co Context - optional, defaults to empty string
     * @param oid Order or session id - optional, defaults to empty string
     */
    fun track(
        k: String,    // key - main event
        p: String,    // sub - always used as sub-event or to give attempt count
        c: String,    // cat - always give provider
        o: String,    // obj - custom parameter
        f: String,    // format - ad types
        g: String,    // tag information
        s: String,    // state - platform information
        co: String = "", // context or source of call - optional
        oid: String = ""  // order or session id - optional
    ) {
        // For example, track("load","1","x","","banner","","android") is queued as the nine
        // fields ["load","1","x","","banner","","android","",""], so a field holding ":" stays whole.
        if (!initDone) {
            synchronized(criticalTracking) {
                if (!initDone) {
                    // Queue events before initialization
                    criticalTracking.add(listOf(k, p, c, o, f, g, s, co, oid))
                    Logger.d("Util:", "Tracking: Queuing tracking event (not initialized): $k")
                    return
                }
            }
        }
        
        Logger.d("Util:", "Tracking: Sending tracking: k=$k p=$p c=$c o=$o f=$f g=$g s=$s")
        
        // The event is built on the calling thread before the background task starts, so the
        // cleaning and the timestamp happen at call time.
        val trackingEvent = createTrackingEvent(k, p, c, o, f, g, s, co, oid)
        
        // Fire and forget with error handling
        ExecutorUtil.launchState(
            block = {
                val addedSuccessfully = trackingDataManager.addTracking(trackingEvent)
                
                // Save if successfully added
                if (addedSuccessfully) {
                    // Storage is written only when addTracking accepts the event, so a rejected
                    // event causes no save.
                    trackingDataManager.saveData()
                }
            },
            onError = { error ->
                Logger.e("Util:", "Tracking: Failed to save tracking data", error)
            }
        )
    }
}
