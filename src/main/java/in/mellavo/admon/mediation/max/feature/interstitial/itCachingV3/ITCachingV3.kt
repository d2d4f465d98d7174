/*
 * Lets plain synchronous callers wait on a deferred bucket lookup, with a bounded blocking
 * timeout. ITCachingV3 is the interstitial caching feature: several interstitial ad units kept
 * loaded, floors and ceilings from the bucket of the player's interstitial eCPM, reloads of cheap
 * cached units, and rewarded units taking part in the interstitial order. Its settings come from
 * the runtime "admon_it_caching_v3", colon-separated by position (see loadRuntime).
 */
package `in`.mellavo.admon.mediation.max.feature.interstitial.itCachingV3

import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.mediation.max.feature.FeatureRuntimeParser
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

// Blocks for at most 2 seconds waiting for the bucket data; null when it does not arrive in time.
fun getAdLoadedBucketData(future: Deferred<ITCachingV3.ITCachingV3BucketData>): ITCachingV3.ITCachingV3BucketData? {
    return try {
        // Parks the calling thread so code that cannot suspend can use the result.
        runBlocking {
            withTimeout(2000L) { future.await() }
        }
    } catch (exception: TimeoutCancellationException) {
        // Only timeouts become null; a failure inside the deferred is rethrown by await.
        null
    }
}

class ITCachingV3 {
    class ITCachingV3BucketData(
        val bucket: Int,
        val cpmCeil: String?,
        val cpmFloor: String?,
        val reloadCap: Int,
        val trackingData: String
    )

    private var enabled = false
    val isFeatureEnabled: Boolean
        @JvmName("isFeatureEnabledValue") get() = enabled
    fun isFeatureEnabled(): Boolean = enabled

    private var dynamicBidsEnabled = false
    val isDynamicBidsEnabled: Boolean
        @JvmName("isDynamicBidsEnabledValue") get() = dynamicBidsEnabled
    fun isDynamicBidsEnabled(): Boolean = dynamicBidsEnabled

    private var multipleInterstitialsEnabled = true
    val isMultipleInterstitialsEnabled: Boolean
        @JvmName("isMultipleInterstitialsEnabledValue") get() = enabled && multipleInterstitialsEnabled
    fun isMultipleInterstitialsEnabled(): Boolean = enabled && multipleInterstitialsEnabled

    var maxInterstitialAdUnits: Int = 3
        private set
    var timeToInitialize: Int = 0
        private set
    var minMemoryAvailable: Long = -1
        private set
    var retryTimeGap: List<Int> = listOf(5, 60)
        private set
    var floorSwitch: Boolean = false
        private set
    var reloadNotShownCooldown: Long = 0
        private set
    private var reloadCpmThresholdForIt: Double = 0.0
    private var reloadCpmThresholdForRv: Double = 0.0
    var isRewardedVideoInclusionEnabled: Boolean = false
        private set
    var isRewardedVideoBackfillInclusionEnabled: Boolean = false
        private set
    var rewardedVideoInclusionMultipliers: Double = 1.0
        private set
    var minFloorSwitchForRv: Boolean = false
        private set
    var reloadAdUnits: Collection<String> = emptyList()
        private set
    var reloadAdUnitCount: Int = 0
        private set
    /** ((fromHour, toHour), floorMultiplier) */
    var localTimeFloorModifier: List<Pair<Pair<String, String>, String>> = emptyList()
        private set

    /** eCPM lower bound of each bucket, ascending, with its floor, ceiling and reload cap. */
    private var bucketStarts: List<Double> = listOf(0.0)
    private var bucketFloors: List<Double> = listOf(0.0)
    private var bucketCeils: List<Double> = listOf(1000.0)
    private var bucketReloadCaps: List<Int> = listOf(-1)
    private var impressionsForDynamicBids: Int = 3
    private val revenueCache = ArrayList<Double>()

    var adLoadedBucketData: ITCachingV3BucketData? = null
        private set

    fun getReloadCpmThresholdForIt(): Double = reloadCpmThresholdForIt

    fun getReloadCpmThresholdForRv(): Double = reloadCpmThresholdForRv

    /**
     * Fields: 0 variants (interstitial), 1 max ad units, 2 seconds to initialize, 3 min free
     * memory (MB, -1 off), 4 retry gap "first_max" (s), 5 floor switch, 6 bucket starts (eCPM),
     * 7 bucket floors, 8 bucket ceilings, 9 bucket reload caps, 10 impressions before dynamic
     * bids, 11 reload-not-shown cooldown (s), 12/13 reload eCPM thresholds IT/RV, 14 RV inclusion,
     * 15 RV backfill inclusion, 16 RV multiplier, 17 RV min floor switch, 18 multiple
     * interstitials, 19 reload ad unit names (","), 20 reload count, 21 local time floor
     * modifiers ("from-to-multiplier", ",").
     */
    private fun loadRuntime(runtime: FeatureRuntimeParser): Boolean {
        if (!runtime.isLoaded) return false
        maxInterstitialAdUnits = runtime.int(1, maxInterstitialAdUnits)
        timeToInitialize = runtime.int(2, timeToInitialize)
        minMemoryAvailable = runtime.long(3, minMemoryAvailable)
        retryTimeGap = runtime.ints(4, retryTimeGap)
        floorSwitch = runtime.flag(5, floorSwitch)
        bucketStarts = runtime.doubles(6, bucketStarts)
        bucketFloors = runtime.doubles(7, bucketFloors)
        bucketCeils = runtime.doubles(8, bucketCeils)
        bucketReloadCaps = runtime.ints(9, bucketReloadCaps)
        impressionsForDynamicBids = runtime.int(10, impressionsForDynamicBids)
        reloadNotShownCooldown = runtime.long(11, reloadNotShownCooldown)
        reloadCpmThresholdForIt = runtime.double(12, reloadCpmThresholdForIt)
        reloadCpmThresholdForRv = runtime.double(13, reloadCpmThresholdForRv)
        isRewardedVideoInclusionEnabled = runtime.flag(14, isRewardedVideoInclusionEnabled)
        isRewardedVideoBackfillInclusionEnabled = runtime.flag(15, isRewardedVideoBackfillInclusionEnabled)
        rewardedVideoInclusionMultipliers = runtime.double(16, rewardedVideoInclusionMultipliers)
        minFloorSwitchForRv = runtime.flag(17, minFloorSwitchForRv)
        multipleInterstitialsEnabled = runtime.flag(18, multipleInterstitialsEnabled)
        reloadAdUnits = runtime.string(19, "").split(",").filter { it.isNotEmpty() }
        reloadAdUnitCount = runtime.int(20, reloadAdUnitCount)
        localTimeFloorModifier = runtime.string(21, "").split(",").mapNotNull {
            val parts = it.split("-")
            if (parts.size == 3) Pair(Pair(parts[0], parts[1]), parts[2]) else null
        }
        return true
    }

    suspend fun initialize() {
        val runtime = FeatureRuntimeParser("admon_it_caching_v3")
        enabled = loadRuntime(runtime) && FeatureUtil.isUserVariantEligible(MediationConstants.AD_TYPE_INTERSTITIAL, runtime.ints(0, emptyList()))
        Logger.d("Mediation: Max: Feature:", "ITCachingV3: enabled $enabled")
    }

    /** Keeps the eCPM of the player's latest interstitial impressions. */
    fun updateRevenueCache(revenue: Double) {
        revenueCache.add(revenue)
        while (revenueCache.size > maxOf(impressionsForDynamicBids, 1)) revenueCache.removeAt(0)
    }

    /**
     * Once enough impressions are cached and the floor switch is on, picks the bucket of their
     * average eCPM; the bucket's floor and ceiling become the dynamic bids of later loads.
     */
    suspend fun updateDynamicBidsEligibility() {
        if (!floorSwitch || revenueCache.size < impressionsForDynamicBids || revenueCache.isEmpty()) return
        val average = revenueCache.average()
        val bucket = bucketStarts.indexOfLast { average >= it }.coerceAtLeast(0)
        adLoadedBucketData = ITCachingV3BucketData(
            bucket,
            (bucketCeils.getOrNull(bucket) ?: 1000.0).toString(),
            (bucketFloors.getOrNull(bucket) ?: 0.0).toString(),
            bucketReloadCaps.getOrNull(bucket) ?: -1,
            "$bucket@$average"
        )
        dynamicBidsEnabled = true
    }
}
