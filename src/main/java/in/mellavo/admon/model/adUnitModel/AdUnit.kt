/*
 * Tracks the changing state of one ad unit as it is requested, loaded, viewed, clicked and closed,
 * in a serializable sealed base class. The secondary constructor fixes the unit's identity, after
 * which callers drive its life cycle: updateDataBeforeRequest before each request, the
 * set...TimeStamp methods as events happen, and the inc... methods for counters. While
 * AdmonMediation reports automation running, the loadedNetwork, revenue and cpm getters return
 * non-empty values from AutomationData in place of the stored ones. Request ids come from the
 * historical client feature's day data, looked up by name and game placement.
 */
package `in`.mellavo.admon.model.adUnitModel

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.automation.AutomationData
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.Serializable

@Serializable
sealed class AdUnit {
    /**
     * Set only by the secondary constructor. Name is read-only afterwards and is the key for
     * historical day data, request tracking and the load log line.
     */
    private var _name = ""

    private var _mediationAdType = 0

    private var _gamePlacement = 0

    private var _adUnitId = ""

    private var _trackAdType = ""

    /**
     * Defaults to 1 when an instance is built with the no-arg constructor.
     */
    private var _mediationSource = 1

    /**
     * Every timestamp comes from MediationUtil.getCurrentTimestamp. A value of 0 means the event
     * has not happened, which the adTimeSince getters report as -1.
     */
    private var _requestTimeStamp: Long = 0

    /**
     * Set only when updateDataBeforeRequest handles a "retry_request", and cleared to 0 by
     * resetRetryCount.
     */
    private var _retryTimeStamp: Long = 0

    private var _loadTimeStamp: Long = 0

    private var _viewTimeStamp: Long = 0

    private var _gameViewRequestTimeStamp: Long = 0

    private var _revenueReceivedTimeStamp: Long = 0

    private var _clickTimeStamp: Long = 0
    private var _closeTimeStamp: Long = 0

    private var _retryCount = 0

    private var _requestCount = 0

    /**
     * Snapshot of _retryCount, taken on every updateDataBeforeRequest call.
     */
    private var _retryCountAtRequest = 0

    private var _viewCount = 0

    private var _gameViewRequestCount = 0

    /**
     * Stays -1 until a bucket index is assigned through loadBucketIndex.
     */
    private var _reloadBucketCapIndex = -1

    private var _reloadBucketRetryCount = 0

    /**
     * Stays -1 until set through preloadAdCountAtRequest.
     */
    private var _admobPreloadedAdAtRequest = -1

    /**
     * Both ids are filled by setRequestIDs from day-data request counts. They are 0 when no day
     * data exists.
     */
    private var _adTypeRequestId = 0

    private var _adUnitRequestId = 0

    private var _loadInProgress = false
    private var _loaded = false

    private var _revenue = 0.0

    /**
     * Prices and multipliers are kept as strings. "0.0" is the value that setNoCeil and setNoFloor
     * write back.
     */
    private var _cpmCeil = "0.0"

    private var _cpmFloor = "0.0"

    private var _creativeId = ""

    private var _adReviewCreativeId = ""

    private var _loadedNetwork = ""

    private var _waterFallName = ""

    private var _networkPlacement = ""

    /**
     * Holds the raw string last assigned. Its setter also spreads the parts into the average cpm,
     * floor and ceil fields below.
     */
    private var _dynamicBidTrackingData = ""

    private var _userAvgCpm = "0.0"

    private var _cpmCeilMultiplier = "0.0"

    private var _cpmFloorMultiplier = "0.0"

    /**
     * The ceil and floor defaults match what setNoCeil and setNoFloor restore.
     */
    private var _multiplierType = "other_multiplier"

    private var _ceilType = "no_ceil"

    private var _floorType = "no_floor"

    private var _showMultiplier = 1.0

    constructor()

    constructor(
        name: String,
        mediationAdType: Int,
        gamePlacement: Int,
        adUnitId: String,
        trackType: String,
        mediationSource: Int
    ) : this() {
        // The delegation to this() runs all field initializers first, and these assignments then
        // overwrite the identity fields.
        _name = name
        _mediationAdType = mediationAdType
        _gamePlacement = gamePlacement
        _adUnitId = adUnitId
        _trackAdType = trackType
        _mediationSource = mediationSource
    }

    /** Ad unit name.  */
    val name: String
        get() = _name

    /** Id for the adunit.  */
    var adUnitId: String
        get() = _adUnitId
        set(value) {
            _adUnitId = value
        }

    /** The ad unit type to be tracked for events  */
    val trackAdType: String
        get() = _trackAdType

    /** Source of the ad unit  */
    val mediationSource: Int
        get() = _mediationSource

    /** Ad load bucket cap index  */
    var loadBucketIndex: Int
        get() = _reloadBucketCapIndex
        set(loadIndex) {
            _reloadBucketCapIndex = loadIndex
        }

    /** Number of preloaded ads present for tracking  */
    var preloadAdCountAtRequest: Int
        get() = _admobPreloadedAdAtRequest
        set(value) {
            _admobPreloadedAdAtRequest = value
        }

    var cpmCeil: String
        get() = _cpmCeil
        set(value) {
            _cpmCeil = value
        }

    var cpmFloor: String
        get() = _cpmFloor
        set(value) {
            _cpmFloor = value
        }

    /** Creative id for the ad  */
    var creativeId: String
        get() = _creativeId
        set(value) {
            _creativeId = value
        }

    /** Ad review creative id for the ad  */
    var adReviewCreativeId: String
        get() = _adReviewCreativeId
        set(value) {
            _adReviewCreativeId = value
        }

    /** Ad network name for the loaded ad, overridden while automation is running  */
    var loadedNetwork: String
        get() {
            // A non-empty automation network name wins over the stored one. An empty result falls
            // back to _loadedNetwork. The setter always stores its value, whatever the automation
            // state.
            if (AdmonMediation.instance.isAutomationRunning()) {
                val networkData = AutomationData.instance.getNetworkName(this)
                if (networkData.isNotEmpty()) {
                    return networkData
                }
            }

            return _loadedNetwork
        }
        set(value) {
            _loadedNetwork = value
        }

    /** Mediation Waterfall for the loaded ad  */
    var waterFallName: String
        get() = _waterFallName
        set(value) {
            _waterFallName = value
        }

    /** Placement id for the ad network  */
    var networkPlacement: String
        get() = _networkPlacement
        set(value) {
            _networkPlacement = value
        }

    /**
     * '@'-separated data: user average cpm, floor type, floor multiplier, ceil type
     * and ceil multiplier. The parts are applied only when all five are present.
     */
    var dynamicBidTrackingData: String
        get() = _dynamicBidTrackingData
        set(value) {
            _dynamicBidTrackingData = value
            val data = value.split("@")
            if (data.size >= 5) {
                userAvgCpmAtRequest = data[0]
                floorType = data[1]
                cpmFloorMultiplier = data[2]
                ceilType = data[3]
                cpmCeilMultiplier = data[4]
            }
        }

    var userAvgCpmAtRequest: String
        get() = _userAvgCpm
        set(average) {
            _userAvgCpm = average
        }

    var cpmCeilMultiplier: String
        get() = _cpmCeilMultiplier
        set(value) {
            _cpmCeilMultiplier = value
        }

    var cpmFloorMultiplier: String
        get() = _cpmFloorMultiplier
        set(value) {
            _cpmFloorMultiplier = value
        }

    var multiplierType: String
        get() = _multiplierType
        set(type) {
            _multiplierType = type
        }

    var ceilType: String
        get() = _ceilType
        set(type) {
            _ceilType = type
        }

    var floorType: String
        get() = _floorType
        set(type) {
            _floorType = type
        }

    var showMultiplier: Double
        get() = _showMultiplier
        set(showMultiplier) {
            _showMultiplier = showMultiplier
        }

    val mediationAdType: Int
        get() = _mediationAdType

    var gamePlacement: Int
        get() = _gamePlacement
        set(gamePlacement) {
            _gamePlacement = gamePlacement
        }

    val requestTimeStamp: Long
        get() = _requestTimeStamp

    val loadTimeStamp: Long
        get() = _loadTimeStamp

    val viewTimeStamp: Long
        get() = _viewTimeStamp

    val revenueReceivedTimeStamp: Long
        get() = _revenueReceivedTimeStamp

    val clickTimeStamp: Long
        get() = _clickTimeStamp

    val closeTimeStamp: Long
        get() = _closeTimeStamp

    val retryCount: Int
        get() = _retryCount

    val requestCount: Int
        get() = _requestCount

    val retryCountAtRequest: Int
        get() = _retryCountAtRequest

    val viewCount: Int
        get() = _viewCount

    val gameViewRequestCount: Int
        get() = _gameViewRequestCount

    val reloadBucketRetryCount: Int
        get() = _reloadBucketRetryCount

    val adTypeRequestId: Int
        get() = _adTypeRequestId

    val adUnitRequestId: Int
        get() = _adUnitRequestId

    /** True if an ad is currently loading.  */
    var loadInProgress: Boolean
        get() = _loadInProgress
        set(loadInProgress) {
            _loadInProgress = loadInProgress
        }

    /** True if the ad for this ad unit is currently loaded.  */
    var loaded: Boolean
        get() = _loaded
        set(loaded) {
            // Logs on every assignment, including ones that repeat the current value.
            Logger.d("MultiMediation:", "adUnitLoaded: $_name:: $loaded")
            _loaded = loaded
        }

    /** Revenue for this impression, derived from the automation cpm while automation is running  */
    var revenue: Double
        get() {
            // The automation value is a cpm, a price per thousand impressions, so it is divided by
            // 1000. For example, "2.5" gives a revenue of 0.0025.
            if (AdmonMediation.instance.isAutomationRunning()) {
                val cpm = AutomationData.instance.getAdUnitCpm(this)
                if (cpm.isNotEmpty()) return cpm.toDouble() / 1000
            }

            return _revenue
        }
        set(revenue) {
            _revenue = revenue
        }

    /*
        Time elapsed since each event, or -1 if it has not happened yet
     */
    val adTimeSinceGameViewRequest: Long
        get() = if (_gameViewRequestTimeStamp == 0L) -1 else MediationUtil.currentTimestamp - _gameViewRequestTimeStamp

    /**
     * Example: a load stamped at 1000 and a current timestamp of 1600 give 600, in whatever unit
     * MediationUtil.getCurrentTimestamp uses.
     */
    val adTimeSinceLoad: Long
        get() = if (_loadTimeStamp == 0L) -1 else MediationUtil.currentTimestamp - _loadTimeStamp

    val adTimeSinceRequest: Long
        get() = if (_requestTimeStamp == 0L) -1 else MediationUtil.currentTimestamp - _requestTimeStamp

    val adTimeSinceRetry: Long
        get() = if (_retryTimeStamp == 0L) -1 else MediationUtil.currentTimestamp - _retryTimeStamp

    val adTimeSinceView: Long
        get() = if (_viewTimeStamp == 0L) -1 else MediationUtil.currentTimestamp - _viewTimeStamp

    /*
        Derives the game placement from the mediation ad type and the ad unit name
     */

    fun resetGamePlacement() {
        // Only ad types 1, 3 and 4 can change the placement. Type 1 matches either the exact name
        // "INTERSTITIAL" or a name containing lowercase "interstitial". For example,
        // "INTERSTITIAL_2" matches neither, so the current placement is kept, as it is for any
        // other type.
        if (_mediationAdType == MediationConstants.AD_TYPE_INTERSTITIAL) {
            if (_name == "INTERSTITIAL" || _name.contains("INTERSTITIAL".lowercase())) {
                gamePlacement = MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL
            } else if (_name == "RV_BACKFILL") {
                gamePlacement = MediationConstants.AD_GAME_PLACEMENT_REWARDED
            }
        } else if (_mediationAdType == MediationConstants.AD_TYPE_REWARDED) {
            gamePlacement = MediationConstants.AD_GAME_PLACEMENT_REWARDED
        } else if (_mediationAdType == MediationConstants.AD_TYPE_APP_OPEN) {
            gamePlacement = MediationConstants.AD_GAME_PLACEMENT_APP_OPEN
        }
    }

    /** Cpm of the ad, taken from automation data while automation is running  */
    val cpm: Double
        get() {
            // This is the inverse of revenue: a stored revenue of 0.0025 gives a cpm of 2.5. A
            // non-empty automation cpm string is parsed and returned without scaling.
            if (AdmonMediation.instance.isAutomationRunning()) {
                val cpm = AutomationData.instance.getAdUnitCpm(this)
                if (cpm.isNotEmpty()) return cpm.toDouble()
            }

            return _revenue * 1000
        }

    /*
       Setter functions
   */
    fun resetReloadBucketRetryCount() {
        // Counters only grow. Only the reload-bucket retry count and the retry count have resets.
        _reloadBucketRetryCount = 0
    }

    fun resetRetryCount() {
        // Clearing the timestamp together with the count makes adTimeSinceRetry return -1 until
        // the next retry request.
        _retryCount = 0
        _retryTimeStamp = 0
    }

    fun setClickTimeStamp() {
        // Each stamp overwrites the previous one, so only the latest time of each event is kept.
        _clickTimeStamp = MediationUtil.currentTimestamp
    }

    fun setCloseTimeStamp() {
        _closeTimeStamp = MediationUtil.currentTimestamp
    }

    fun setGameViewRequestTimeStamp() {
        _gameViewRequestTimeStamp = MediationUtil.currentTimestamp
    }

    fun setLoadTimeStamp() {
        _loadTimeStamp = MediationUtil.currentTimestamp
    }

    fun setRequestTimeStamp() {
        _requestTimeStamp = MediationUtil.currentTimestamp
    }

    fun setRevenueReceivedTimeStamp() {
        _revenueReceivedTimeStamp = MediationUtil.currentTimestamp
    }

    fun setViewTimeStamp() {
        _viewTimeStamp = MediationUtil.currentTimestamp
    }

    fun setNoCeil() {
        // Goes through the property setters and restores the same defaults the fields start with.
        ceilType = "no_ceil"
        cpmCeilMultiplier = "0.0"
        cpmCeil = "0.0"
    }

    fun setNoFloor(avgCPM: Double) {
        floorType = "no_floor"
        cpmFloorMultiplier = "0.0"
        cpmFloor = "0.0"
        // Unlike setNoCeil, this also records the user average cpm, which is otherwise set only
        // through dynamicBidTrackingData or its own setter.
        userAvgCpmAtRequest = MediationUtil.toNonScientificString(avgCPM)
    }

    fun setRequestIDs() {
        // A null day-data result yields 0. The ad type lookup uses the current gamePlacement, so a
        // placement change made before this call changes which ad type's data is read.
        val adUnitDayData = AdmonMediation.instance.featureController.historicalClient
            .getAdUnitDayData(name)
        _adUnitRequestId = adUnitDayData?.requestCount ?: 0

        val adTypeDayData = AdmonMediation.instance.featureController.historicalClient
            .getAdTypeDayData(gamePlacement)
        _adTypeRequestId = adTypeDayData?.requestCount ?: 0
    }

    /*
       Helper functions
   */
    fun incGameViewRequestCount() {
        // Plain counters with no bound checks. Each call adds exactly one.
        _gameViewRequestCount++
    }

    fun incReloadBucketRetryCount() {
        _reloadBucketRetryCount++
    }

    fun incRequestCount() {
        // updateDataBeforeRequest increments _requestCount itself, so calling this as well for the
        // same request counts it twice.
        _requestCount++
    }

    fun incRetryCount() {
        _retryCount++
    }

    fun incViewCount() {
        _viewCount++
    }

    /**
     * Updates the request data before an ad request.
     *
     * @param requestReason request reason
     */
    fun updateDataBeforeRequest(requestReason: String) {
        // The retry count is snapshotted before the historical feature is told about the request.
        // For a non-retry request, setRequestIDs runs after incRequestCount, so the ids are read
        // after this request has been counted there.
        _requestCount++
        _retryCountAtRequest = _retryCount
        AdmonMediation.instance.featureController.historicalClient
            .onAdRequest(_name)
        if (requestReason != "retry_request") {
            AdmonMediation.instance.featureController.historicalClient
                .incRequestCount(_name, _gamePlacement)
            setRequestIDs()
        } else {
            // A retry request skips the day request count and the id refresh, which keeps the ids
            // of the request it retries. It only stamps the retry time.
            _retryTimeStamp = MediationUtil.currentTimestamp
        }
    }

    /**
     * Starts false. Nothing in this class reads or writes it.
     */
    var isAutomationLoad: Boolean = false
}
