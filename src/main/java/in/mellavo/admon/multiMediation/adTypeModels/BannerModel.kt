/*
 * Tracks banner ad units for multi-mediation. It registers each unit by name, holds back its first
 * load until its mediation SDK is ready, defers loads while the app is paused, sets CPM ceil/floor
 * before each request, and counts today's banner impressions. initAdUnit runs under
 * initializationLock and stores the unit. It then loads at once if the source is initialized;
 * otherwise it starts the SDK and waits up to a timeout that onSdkInitialized can cut short. Every
 * load goes through calculateCeilFloorAndLoad, which parks requests in loadRequestPaused while
 * paused for onResume to replay. The impression count is read from history once per day under
 * currDayBannerImpsLock and then incremented per paid impression.
 */
package `in`.mellavo.admon.multiMediation.adTypeModels

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.multiMediation.abInfra.AbInfra
import `in`.mellavo.admon.multiMediation.placementController.bannerController.BannerController
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * decisionMaker supplies ad unit lookups, the paused flag, the banner placement controller,
 * per-source init status, SDK init and the final request sending.
 */
class BannerModel(private val decisionMaker: MultiMediationDecisionMaker) {
    
    /**
     * 0 means no hide has been recorded; getTimeFromLastBannerHide then returns 0.
     */
    private var lastBannerHiddenTime: Long = 0
    private var lastGameViewRequestTime: Long = 0
    /**
     * Only ever incremented here; nothing in this class resets it.
     */
    var bannerHiddenCount = 0
        private set
    private var isAutoRefreshEnabled = true
    val pcbCalculation = PcbCalculation(decisionMaker)
    
    /**
     * Set to the UTC midnight timestamp each time the impression count is initialized for a day;
     * -1 before that.
     */
    @Volatile private var currentDay: Long = -1
    @Volatile private var todayBannerImpressions: Int = 0
    @Volatile private var isImpressionInitialized: Boolean = false
    @Volatile private var initWaitJob: Job? = null
    /**
     * The mediation source the current initWaitJob is waiting on, or -1 when no wait is pending.
     */
    @Volatile private var waitingForMediationInit: Int = -1
    /**
     * Held for the whole of initAdUnit, including the init wait, so concurrent calls run one after
     * another and cannot create the same unit twice.
     */
    private val initializationLock = Mutex()
    /**
     * Shared by the lazy count initialization and onBannerRevenuePaid so their writes to
     * todayBannerImpressions do not interleave.
     */
    private val currDayBannerImpsLock = Mutex()
    
    // Structure: (adUnitName -> Banner AdUnit)
    val nameToAdUnitMap: HashMap<String, AdUnitBanner> = HashMap()
    // Structure: (adUnitId -> adUnitName)
    private val adUnitIdToNameMap: HashMap<String, String> = HashMap()
    // Pending ad units waiting for SDK init
    private val pendingLoadAdUnits = mutableListOf<String>()
    // Mediation sources that have already received onSdkInitialized
    private val mediationInitReceived = mutableListOf<Int>()
    // Load requests (adUnitName, loadReason) held back while the app is paused
    private val loadRequestPaused = mutableListOf<Pair<String, String>>()

    /**
     * Builds a new map holding only units of the given source, for example two AppLovin-source
     * units out of five; an empty map if none match. The map is new but the units are the same
     * objects.
     */
    fun getNameToAdUnitMap(mediationSource: Int): HashMap<String, AdUnitBanner> {
        val result = HashMap<String, AdUnitBanner>()
        for (adUnitName in nameToAdUnitMap.keys) {
            val adUnit = nameToAdUnitMap[adUnitName]
            if (adUnit != null) {
                if (adUnit.mediationSource == mediationSource) {
                    result[adUnitName] = adUnit
                }
            }
        }
        return result
    }

    /**
     * Called when a mediation source's SDK is initialized.
     * Loads any pending ad units that were waiting for this source's SDK.
     */
    suspend fun onSdkInitialized(mediationSource: Int) {
        // Cancelling makes the pending delay throw CancellationException. The job's finally block
        // then loads or queues its unit, so only the matching source ends the wait.
        if (mediationSource == waitingForMediationInit) {
            initWaitJob?.cancel()
            initWaitJob = null
            waitingForMediationInit = -1
        }
        checkAndLoadPendingAdUnits(mediationSource)
    }

    fun onResume() {
        if (loadRequestPaused.isNotEmpty()) {
            // Snapshot and clear first: if the app pauses again during replay,
            // calculateCeilFloorAndLoad re-queues into the emptied list, not the one being
            // iterated.
            val toLoad = loadRequestPaused.toMutableList()
            loadRequestPaused.clear()
            // Replay runs asynchronously and in queue order; a failure is logged and the remaining
            // items of that batch are not retried.
            ExecutorUtil.launchState({
                for (item in toLoad) {
                    calculateCeilFloorAndLoad(item.first, item.second)
                }
            }) { e ->
                Logger.e("MultiMediation:", "bannerModel: Failed to process paused load requests on resume", e)
            }
        }
    }

    /**
     * Checks if any pending ad units are waiting for the given mediation source SDK,
     * and loads them once the SDK is ready.
     */
    private suspend fun checkAndLoadPendingAdUnits(mediationSource: Int) {
        // Only the first init notice per source processes the queue; repeated notices for the same
        // source return here.
        if (mediationInitReceived.contains(mediationSource)) return
        mediationInitReceived.add(mediationSource)
        if (pendingLoadAdUnits.isEmpty()) return
        // Iterates over a copy because matching names are removed from pendingLoadAdUnits inside
        // the loop.
        for (pendingAdUnitName in pendingLoadAdUnits.toMutableList()) {
            // Names the decision maker no longer resolves are skipped and stay in the queue.
            val adUnit = decisionMaker.getAdUnitForAdUnitName(pendingAdUnitName) ?: continue
            if (adUnit.mediationSource == mediationSource) {
                pendingLoadAdUnits.remove(pendingAdUnitName)
                calculateCeilFloorAndLoad(pendingAdUnitName, "initial_request")
            }
        }
    }

    /**
     * Initializes today's banner impression count from the historical client feature.
     */
    private suspend fun initializeTodayBannerImpressions() {
        // Unlocked fast path; the flag and day are re-checked under the lock so only one caller
        // queries history.
        if (isImpressionInitialized && currentDay == MediationUtil.midnightUtcTimestamp) return

        try {
            currDayBannerImpsLock.withLock {
                val todayMidnightMillis = MediationUtil.midnightUtcTimestamp
                if (!isImpressionInitialized || currentDay != todayMidnightMillis) {
                    val historicalClientFeature = AdmonMediation.instance.featureController.historicalClientFeature
                    // The historical count becomes the starting value that onBannerRevenuePaid
                    // then increments.
                    todayBannerImpressions = historicalClientFeature.getImpsCountLastNDays(
                        2,
                        todayMidnightMillis,
                        todayMidnightMillis
                    )
                    currentDay = todayMidnightMillis
                    isImpressionInitialized = true
                }
            }
            Logger.d("MultiMediation:", "bannerModel: Initialized today's banner impressions: $todayBannerImpressions")
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "bannerModel: Error initializing banner impressions", e)
        }
    }

    /**
     * Calculate and set the ceil and floor values for an ad unit.
     * Only sets PCB values if user is eligible; otherwise sets no ceil and no floor.
     */
    private suspend fun setCeilFloorForAdUnit(
        adUnitBanner: AdUnitBanner,
        bannerPlacementController: BannerController
    ) {
        try {
            // Eligibility comes from the decision maker's banner caching object, not from the
            // passed controller.
            val bannerCaching = decisionMaker.getBannerPlacementController().bannerCaching
            // For banners, we use banner-specific eligibility
            if (bannerCaching.isPcbEligible()) {
                pcbCalculation.calculateAndSetCeilFloor(adUnitBanner, bannerCaching)
            } else {
                // User not eligible for PCB - set no ceil and no floor
                Logger.d("MultiMediation:", "bannerModel: user not eligible for PCB, not setting ceil/floor")
                // Ineligible units get a zero no-floor value and no ceil, so earlier PCB values
                // are not left in place.
                adUnitBanner.setNoFloor(0.0)
                adUnitBanner.setNoCeil()
            }
        } catch (e: Exception) {
            // Errors are swallowed, so the load still proceeds with whatever ceil/floor the unit
            // already had.
            Logger.e("MultiMediation:", "bannerModel: error in setCeilFloorForAdUnit", e)
        }
    }

    suspend fun calculateCeilFloorAndLoad(adUnitName: String, loadReason: String) {
        // While paused the request is stored with its reason and replayed by onResume; duplicates
        // are not merged.
        if (decisionMaker.getIsAppPaused()) {
            Logger.d("MultiMediation:", "bannerModel: app is currently paused, pausing request for $adUnitName")
            loadRequestPaused.add(Pair(adUnitName, loadReason))
            return
        }
        Logger.d("MultiMediation:", "bannerModel: calculating ceil/floor")
        // A name that resolves to a non-banner unit makes this cast throw; a null lookup sends no
        // request.
        val adUnitBanner = decisionMaker.getAdUnitForAdUnitName(adUnitName) as AdUnitBanner?
        if (adUnitBanner != null) {
            val bannerPlacementController = decisionMaker.getBannerPlacementController()
            
            // Set CPM ceil/floor only when banner caching is enabled
            if (bannerPlacementController.getIsBannerCachingEnabled()) {
                setCeilFloorForAdUnit(adUnitBanner, bannerPlacementController)
            }

            Logger.d("MultiMediation:", "bannerModel: finalValuesAssigned to adUnit ceilType:${adUnitBanner.ceilType}," +
                    " ceilMultiplier:${adUnitBanner.cpmCeilMultiplier} ceilValue:${adUnitBanner.cpmCeil}")
            Logger.d("MultiMediation:", "bannerModel: finalValuesAssigned to adUnit floorType:${adUnitBanner.floorType}," +
                    " floorMultiplier:${adUnitBanner.cpmFloorMultiplier} floorValue:${adUnitBanner.cpmFloor}")

            decisionMaker.sendRequestForAdUnit(adUnitBanner.name, loadReason)
        }
    }

    fun getAdUnitForAdUnitId(adUnitId: String?): AdUnitBanner? {
        try {
            // Two-step lookup, id to name and then name to unit; a miss at either step gives null,
            // and exceptions are logged and give null.
            val adUnitName = getNameForAdUnitId(adUnitId)
            if (adUnitName != null) {
                return getAdUnitForName(adUnitName)
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return null
    }

    fun getAdUnitForName(adUnitName: String?): AdUnitBanner? {
        return if (!nameToAdUnitMap.containsKey(adUnitName)) null else nameToAdUnitMap[adUnitName]
    }

    /**
     * Returns the largest getAdTimeSinceLoad across units, 0 if none; units reporting 5000 and
     * 12000 give 12000.
     */
    fun getLastBannerLoadTime(): Long {
        var lastLoadTime: Long = 0
        for (mapAdUnitName in nameToAdUnitMap.keys) {
            val adUnit = nameToAdUnitMap[mapAdUnitName]
            if (adUnit != null && adUnit.adTimeSinceLoad > lastLoadTime) {
                lastLoadTime = adUnit.adTimeSinceLoad
            }
        }
        return lastLoadTime
    }

    fun getNameForAdUnitId(adUnitId: String?): String? {
        return if (!adUnitIdToNameMap.containsKey(adUnitId)) null else adUnitIdToNameMap[adUnitId]
    }

    fun getTimeFromLastBannerHide(): Long {
        // Never-hidden returns 0, the same as a hide this instant; hidden at 1000 with now 4000
        // gives 3000.
        if (lastBannerHiddenTime == 0L) return 0L
        return MediationUtil.currentTimestamp - lastBannerHiddenTime
    }

    fun getTimeFromLastGameViewRequest(): Long {
        // Same 0 sentinel as getTimeFromLastBannerHide when no game-view request has been
        // recorded.
        if (lastGameViewRequestTime == 0L) return 0L
        return MediationUtil.currentTimestamp - lastGameViewRequestTime
    }

    suspend fun getTodayBannerImpressions(): Int {
        // Loads the historical count on first read so callers never see an uninitialized value.
        initializeTodayBannerImpressions()
        return todayBannerImpressions
    }

    fun incrementBannerHiddenCount() { bannerHiddenCount++ }

    /**
     * Returns true once a unit is created and either loaded or its wait has finished (possibly
     * only queued), and false for every rejection below.
     */
    suspend fun initAdUnit(adUnitName: String, timeToInitialize: Int): Boolean {
        return initializationLock.withLock {
            if (nameToAdUnitMap.containsKey(adUnitName)) return@withLock false
            // Only names whose ad type is 2 pass; the same 2 is used for the default name and the
            // AdUnitBanner type arguments.
            if (MediationUtil.getAdTypeForAdUnitName(adUnitName) != MediationConstants.AD_TYPE_BANNER) return@withLock false
            if (!MultiMediationEligibility.instance.isAdUnitMediationEligible(adUnitName)) {
                Logger.d("MultiMediation:", "bannerModel: Mediation not eligible for adUnit: " + adUnitName + ", Not Initializing..")
                return@withLock false
            }
            val bannerPlacementController = decisionMaker.getBannerPlacementController()
            // With caching disabled only the default type-2 name is accepted; either way
            // effectiveAdUnitName equals adUnitName.
            val effectiveAdUnitName = if (!bannerPlacementController.getIsBannerCachingEnabled()) {
                if (adUnitName != MultiMediationEligibility.instance.getDefaultAdUnitName(MediationConstants.AD_TYPE_BANNER)) {
                    return@withLock false
                }
                adUnitName
            } else {
                adUnitName
            }
            val adUnitId = AbInfra.instance.getDefaultAdUnitIdForAdUnit(effectiveAdUnitName)
            if (adUnitId.isEmpty()) {
                Logger.d("MultiMediation:", "bannerModel: invalid adUnitId for source adUnit: " +
                        effectiveAdUnitName + ", not initializing")
                return@withLock false
            }
            val mediationSource = MediationUtil.getMediationSourceForAdUnitName(effectiveAdUnitName)
            if (mediationSource == -1) {
                Logger.d("MultiMediation:", "bannerModel: invalid mediation source adUnit: " +
                        effectiveAdUnitName + ", not initializing")
                return@withLock false
            }
            Logger.d("MultiMediation:", "bannerModel: creating adUnit: $effectiveAdUnitName")
            val adUnitBanner = AdUnitBanner(
                effectiveAdUnitName,
                2,
                2,
                adUnitId,
                "banner",
                mediationSource
            )
            // Stored before loading or waiting, so a repeat initAdUnit for this name stops at the
            // containsKey check. The id-to-name map is not filled here; updateAdUnitIdToNameMap
            // must be called for id lookups.
            updateNameToAdUnitMap(adUnitName, adUnitBanner)
            val unifiedTrackingFeature = AdmonMediation.instance.featureController.unifiedTrackingFeature
            unifiedTrackingFeature.multiMedAdUnitInit(adUnitBanner)
            val isMediationInitialized = decisionMaker.getInitStatusOfSource(mediationSource)
            // Source already initialized: the unit loads immediately and no wait job is started.
            if (isMediationInitialized) {
                Logger.d("MultiMediation:", "bannerModel: loading adUnit")
                calculateCeilFloorAndLoad(adUnitName, "initial_request")
                return@withLock true
            }
            Logger.d("MultiMediation:", "bannerModel: checking initStatus: initializing mediation: $mediationSource")
            // The awaited source is recorded so onSdkInitialized can recognize it and end the wait
            // early.
            decisionMaker.initMediation(mediationSource)
            waitingForMediationInit = mediationSource
            // An earlier wait is cancelled; its finally block still loads or queues its own unit.
            initWaitJob?.cancel()
            // Waits for the SDK init (job cancelled by onSdkInitialized) or the timeout, then loads or queues the ad unit
            initWaitJob = ExecutorUtil.launchState({
                try {
                    // timeToInitialize is in seconds; 5 waits 5000 ms.
                    delay(timeToInitialize * 1000L)
                    Logger.d("MultiMediation:", "bannerModel: wait timeout reached")
                } catch (e: CancellationException) {
                    Logger.d("MultiMediation:", "bannerModel: SDK initialized, loading adUnit")
                } finally {
                    // NonCancellable lets the suspending load finish even though the job is being
                    // cancelled.
                    withContext(NonCancellable) {
                        // Whether timed out or cancelled, init status is re-checked: still not
                        // ready queues the name for checkAndLoadPendingAdUnits, otherwise it loads
                        // now.
                        if (!decisionMaker.getInitStatusOfSource(mediationSource)) {
                            pendingLoadAdUnits.add(adUnitBanner.name)
                        } else {
                            calculateCeilFloorAndLoad(adUnitName, "initial_request")
                        }
                    }
                }
            }) { e -> Logger.e("MultiMediation:", "bannerModel: Failed during init wait job", e) }
            // Suspends until the wait ends, keeping initializationLock held, so other units'
            // initialization waits behind it.
            initWaitJob?.join()
            true
        }
    }

    /**
     * Only logs; units are created through initAdUnit.
     */
    fun initialize() {
        Logger.d("MultiMediation:", "bannerModel: initializing")
    }

    suspend fun onBannerRevenuePaid() {
        // Uses the same lock as the lazy initialization so the increment and the history write are
        // not mixed.
        currDayBannerImpsLock.withLock {
            todayBannerImpressions++
            Logger.d("MultiMediation:", "bannerModel: Banner impression count updated: $todayBannerImpressions")
        }
    }

    /**
     * Stored value is what shouldAutoRefreshBanners reports.
     */
    fun setAutoRefreshStatus(isAutoRefreshEnabled: Boolean) { this.isAutoRefreshEnabled = isAutoRefreshEnabled }
    fun setGameViewRequestTime() { lastGameViewRequestTime = MediationUtil.currentTimestamp }
    fun setLastBannerHiddenTime() { lastBannerHiddenTime = MediationUtil.currentTimestamp }
    fun shouldAutoRefreshBanners(): Boolean { return isAutoRefreshEnabled }

    /**
     * Null id or name is ignored; a later call with the same id overwrites its name.
     */
    fun updateAdUnitIdToNameMap(adUnitId: String?, adUnitName: String?) {
        if (adUnitId != null && adUnitName != null) {
            adUnitIdToNameMap[adUnitId] = adUnitName
            Logger.d("MultiMediation:", "bannerModel: updateAdUnitIdToNameMap: $adUnitIdToNameMap")
        }
    }

    /**
     * Null arguments skip the insert, but whatever is already stored under the name is still
     * logged.
     */
    fun updateNameToAdUnitMap(adUnitName: String?, adUnitBanner: AdUnitBanner?) {
        if (adUnitBanner != null && adUnitName != null) {
            nameToAdUnitMap[adUnitName] = adUnitBanner
        }
        // Log the updated adUnit
        val adUnitCached = nameToAdUnitMap[adUnitName]
        if (adUnitCached != null) {
            Logger.d("MultiMediation:", "bannerModel: updateNameToAdUnitMap: ${adUnitCached.JSONObject}")
        }
    }
}
