/*
 * Coordinates rewarded-video ads across several mediation ad units. It initializes the configured
 * units one at a time, picks a loaded unit to show by CPM, decides whether a reward is granted
 * when the ad closes, and schedules backed-off reloads after load failures. RewardedCaching is
 * loaded once with the current experiment variant and then decides which units are eligible, the
 * multipliers, and the reload caps. The video start time and the seen-completely flag are shared
 * by onAdDisplayed, setVideoSeenCompletely and checkAndGrantReward.
 */
package `in`.mellavo.admon.multiMediation.placementController.rewardedController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import kotlinx.coroutines.delay
import kotlin.math.min
import kotlin.math.pow

class RewardedController(private val decisionMaker: MultiMediationDecisionMaker) {

    private val rewardedCaching = RewardedCaching()

    /**
     * Starts true and is set false the first time isAnyAdAvailable sees a loaded unit. After that,
     * cross-promo ads no longer count as availability, and nothing in this class sets it back.
     */
    private var xPromoAdsEligibility = true
    private var rewardedVariant: Int = 0

    val variant: Int
        get() = rewardedVariant

    /**
     * Set from outside through setVideoSeenCompletely and cleared by checkAndGrantReward after a
     * reward is granted.
     */
    private var videoSeenCompletely = false
    /**
     * Stamped with MediationUtil.currentTimestamp when an ad is displayed and again after a grant;
     * the 5 and 15 thresholds in checkAndGrantReward are in the same units.
     */
    private var videoStartedTime = 0L

    /**
     * Set before any suspending work, so a second call returns at once even while the first is
     * still initializing.
     */
    private var isInitialized = false

    private fun getVideoSeenCompletely() = videoSeenCompletely

    fun setVideoSeenCompletely(videoSeenCompletely: Boolean) {
        this.videoSeenCompletely = videoSeenCompletely
    }

    private fun getVideoStartTime() = videoStartedTime

    fun updateVariant() {
        rewardedVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_multi_mediation_w2e_psg")
        Logger.d("MultiMediation:","rewardedController: rewarded variant is: $rewardedVariant")
    }

    suspend fun initialize() {
        if (isInitialized) return
        isInitialized = true
        Logger.d("MultiMediation:","rewardedController: controller initialize")
        // The variant is read only here, so a variant set by a later updateVariant call does not
        // reload the caching settings.
        rewardedCaching.loadRewardedCaching(rewardedVariant)
        Logger.d("MultiMediation:","rewardedController: initializing adModel")
        decisionMaker.getRewardedAdModel().initialize()
        // With caching disabled, only the default rewarded unit (type 3) is initialized, with 30
        // seconds of spacing.
        if (rewardedCaching.rewardedCachingEnabled) initializeAdUnits(rewardedCaching.adUnitsToInit, rewardedCaching.timeToInitialize) else {
            initializeAdUnits(mutableListOf(MultiMediationEligibility.instance.getDefaultAdUnitName(MediationConstants.AD_TYPE_REWARDED)), 30)
        }
    }

    /**
     * The first unit starts immediately, and each later unit first waits for free memory. Only a
     * successful init suspends for timeToSleep seconds; for example, with three units and a value
     * of 30, two successful inits add 60 seconds of delay. Failed units and units of unknown type
     * move straight to the next one.
     */
    private suspend fun initializeAdUnits(adUnits: List<String>, timeToSleep: Int) {
        Logger.d("MultiMediation:","rewardedController: initializing rewarded adUnits.")
        if (adUnits.isEmpty())   {
            Logger.d("MultiMediation:","rewardedController: adUnits empty, returning. ")
            return
        }
        Logger.d("MultiMediation:","rewardedController: starting adUnit initialization")
        adUnits.forEachIndexed { adUnitPosition, adUnitName ->
            Logger.d("MultiMediation:","rewardedController: initializing adUnit: $adUnitName")
            if (adUnitPosition != 0) {
                MediationUtil.waitForMinMemoryAvailable(timeToSleep)
            }
            val initStatus: Boolean
            initStatus = when (MediationUtil.getAdTypeForAdUnitName(adUnitName)) {
                MediationConstants.AD_TYPE_INTERSTITIAL -> decisionMaker.getInterstitialAdModel().initAdUnit(adUnitName, timeToSleep)
                MediationConstants.AD_TYPE_REWARDED -> decisionMaker.getRewardedAdModel().initAdUnit(adUnitName, timeToSleep)
                else -> false
            }
            if (initStatus) delay(timeToSleep * 1000L)
        }
    }

    fun isRewardedCachingEnabled() = rewardedCaching.rewardedCachingEnabled

    /**
     * Recomputed on every read: eligible names are kept only if their unit exists and is loaded,
     * then sorted by CPM from high to low, with a missing CPM counted as 0.0. removeAll works on
     * the fresh list that eligibleAdUnits builds, so the caching list is left unchanged.
     */
    val sortedAdUnitNames: List<String>
        get() {
            val eligibleAdUnits = eligibleAdUnits
            eligibleAdUnits.removeAll {
                val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(it)
                adUnit == null || !adUnit.loaded
            }
            eligibleAdUnits.sortByDescending { MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(it)?.cpm ?: 0.0 }
            return eligibleAdUnits
        }

    /**
     * Holds the same content as eligibleAdUnitNames but is mutable, so sortedAdUnitNames can
     * filter it in place.
     */
    val eligibleAdUnits: MutableList<String>
        get() {
            if (!rewardedCaching.rewardedCachingEnabled) {
                return mutableListOf(MultiMediationEligibility.instance.getDefaultAdUnitName(MediationConstants.AD_TYPE_REWARDED))
            }
            return rewardedCaching.adUnitsToInit.toMutableList()
        }

    fun getEligibleAdUnitNames(): List<String> {
            if (rewardedCaching.rewardedCachingEnabled) {
                return rewardedCaching.adUnitsToInit.toMutableList()
            }
            return mutableListOf(MultiMediationEligibility.instance.getDefaultAdUnitName(MediationConstants.AD_TYPE_REWARDED))
        }

    /**
     * Returns true if any eligible unit is loaded, or, while xPromoAdsEligibility still holds, if
     * the config allows cross-promo ads.
     */
    fun isAnyAdAvailable(): Boolean {
        Logger.d("MultiMediation:","rewardedController: loadedAdUnits:$sortedAdUnitNames")
        if (sortedAdUnitNames.isNotEmpty()) {
            xPromoAdsEligibility = false
            return true
        } else {
            if (xPromoAdsEligibility && AdmonMediation.instance.admonConfig.canShowXPromoAds()){
                return true
            }
        }
        return false
    }

    /**
     * Returns false only when no eligible unit is loaded. If every show call fails, it asks the
     * listeners for a cross-promo ad and still returns true.
     */
    suspend fun showAnyAdAvailable(): Boolean {
        val adUnitNames = sortedAdUnitNames
        if (adUnitNames.isEmpty()) return false

        var showStatus = false
        val admobDefaultAdUnits = decisionMaker.getRewardedAdModel().admobDefaultLoadedAdUnits

        Logger.d("MultiMediation:","rewardedController: admobDefaultAdUnits:$admobDefaultAdUnits")
        // Admob default ad units are shown first when their scaled historic average CPM beats the highest loaded CPM

        if (admobDefaultAdUnits.isNotEmpty()) {
            val historicAvg = decisionMaker.getRewardedAdModel().getAvgHistoricCpm()
            val defaultShowMultiplier = rewardedCaching.getAdmobDefaultShowMultiplier()
            // Index 0 holds the highest CPM because sortedAdUnitNames is sorted in descending
            // order.
            val highestLoadedAdCpm = decisionMaker.getAdUnitForAdUnitName(adUnitNames[0])?.cpm ?: 0.0
            Logger.d("MultiMediation:","rewardedController: historicAvg:$historicAvg, defaultShowMultiplier:$defaultShowMultiplier, highestLoadedAdCpm: $highestLoadedAdCpm")
            // Example: a historic average of 2.0 and a multiplier of 1.5 give 3.0, which is at
            // least a top loaded CPM of 2.8, so the default units are tried first. With a top CPM
            // of 3.2 they are skipped.
            if ( historicAvg * defaultShowMultiplier >= highestLoadedAdCpm) {
                for (defaultAdUnit in admobDefaultAdUnits) {
                    Logger.d("MultiMediation:","rewardedController: sending showCall default: $defaultAdUnit")
                    showStatus = MultiMediationDecisionMaker.instance.checkAndShowAd(defaultAdUnit, 3)
                    if (showStatus) {
                        break
                    }
                }
            }
        }

        // Runs when the default units were skipped or none of them showed; it tries units from
        // highest to lowest CPM until one succeeds.
        if (!showStatus) {
            Logger.d("MultiMediation:","rewardedController: sending showCall: $adUnitNames")
            for (adUnitName in adUnitNames) {
                Logger.d("MultiMediation:","rewardedController: sending showCall Normal: $adUnitName")
                showStatus = MultiMediationDecisionMaker.instance.checkAndShowAd(adUnitName, 3)
                if (showStatus) {
                    break
                }
            }
        }
        Logger.d("MultiMediation:","rewardedController: showStatus: $showStatus")
        if (!showStatus) {
            AdmonMediation.instance.mediationListeners?.showXPromoAd()
            return true
        }
        return showStatus
    }

    /**
     * Grants when the video was seen completely and at least 5 has elapsed, when at least 15 has
     * elapsed in any case, or when it was seen completely on a unit whose mediation ad type is 1.
     * For example, seen completely after 4 on a type-3 unit gives no reward, while not seen after
     * 16 does.
     */
    fun checkAndGrantReward(adUnit: AdUnit) {
        val showTime = MediationUtil.currentTimestamp - getVideoStartTime()
        if ((getVideoSeenCompletely() && showTime >= 5) || (showTime >= 15) || (getVideoSeenCompletely() && adUnit.mediationAdType == MediationConstants.AD_TYPE_INTERSTITIAL)) {
            // Clearing the flag and restarting the timer means a repeated hidden callback without
            // a new display finds an elapsed time near zero and the flag false, so it does not
            // grant again.
            setVideoSeenCompletely(false)
            setVideoStartTime()

            AdmonMediation.instance.featureController.unifiedTrackingFeature.grantTracking(adUnit)
            // The string returned by the rewarded feature is passed unchanged to the hidden
            // callback.
            val s = AdmonMediation.instance.featureController.rewardedVideoFeatureController.onRewardedVideoCompleted(false)
            AdmonMediation.instance.mediationListeners?.onRewardedVideoAdHidden(true, s)
        } else {
            AdmonMediation.instance.mediationListeners?.onRewardedVideoAdHidden(false, "")
        }
    }

    private fun setVideoStartTime() {
        videoStartedTime = MediationUtil.currentTimestamp
    }

    /**
     * Starts the timer that checkAndGrantReward measures against.
     */
    fun onAdDisplayed(adUnitName: String) {
        Logger.d("MultiMediation:","rewardedController: onAdDisplayed received for $adUnitName")
        setVideoStartTime()
        AdmonMediation.instance.featureListeners?.rvAfterRewardData(AdmonMediation.instance.featureController.getGrantApprovedData().toString())
        AdmonMediation.instance.mediation
            .mediationData
            .setScreenAfterAppPause("RV")
    }

    fun onAdHidden(adUnitName: String) {
        Logger.d("MultiMediation:","rewardedController: onAdHidden: $adUnitName")
    }

    fun onAdLoaded(adUnitName: String) {
        Logger.d("MultiMediation:","rewardedController: onAdLoaded: $adUnitName")
        val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return
        // Resetting the retry count makes the next failure back off from the shortest delay again.
        adUnit.resetReloadBucketRetryCount()
    }

    /**
     * The cap pair comes from the number of loaded units: first is the reload cap and second is
     * the bucket index, with -1 as the index meaning the lookup failed. On a changed bucket the
     * retry count restarts at 1 for that bucket, and otherwise it increments. A failed lookup
     * leaves the count as it is.
     */
    fun onAdLoadFailed(adUnitName: String) {
        val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return
        if (isRewardedCachingEnabled()) {
            val rewardedAdModel = decisionMaker.getRewardedAdModel()
            val currentBucketReloadCap = getBucketReloadCapValueIndex(rewardedAdModel.getNumberOfLoadedAdUnits())
            Logger.d("MultiMediation:","rewardedController: onAdLoadFailed: currentBucketReloadCap: ${currentBucketReloadCap.first}")
            when {
                currentBucketReloadCap.second.toInt() == -1 -> {
                    Logger.d("MultiMediation:","rewardedController: onAdLoadFailed: error in getting reloadCpm, scheduling exponential retry")
                    scheduleAdUnitReload(adUnit, currentBucketReloadCap.first.toInt())
                }
                currentBucketReloadCap.second.toInt() != adUnit.loadBucketIndex -> {
                    Logger.d("MultiMediation:","interstitialController: onAdLoadFailed: reloadCapIndex has changed, resetting retry attempt:")
                    adUnit.resetReloadBucketRetryCount()
                    adUnit.loadBucketIndex = currentBucketReloadCap.second.toInt()
                    adUnit.incReloadBucketRetryCount()
                    scheduleAdUnitReload(adUnit, currentBucketReloadCap.first.toInt())
                }
                else -> {
                    adUnit.loadBucketIndex = currentBucketReloadCap.second.toInt()
                    adUnit.incReloadBucketRetryCount()
                    scheduleAdUnitReload(adUnit, currentBucketReloadCap.first.toInt())
                }
            }
        } else {
            Logger.d("MultiMediation:","interstitialController: caching disabled, scheduling exponential retry.")
            // Passing -1 makes the delay depend only on the unit's current retry count.
            adUnit.incReloadBucketRetryCount()
            scheduleAdUnitReload(adUnit, -1)
        }
    }

    /**
     * Waits 2^min(6, n) seconds, so at most 64 seconds. With a cap of 3 and 5 retries, n is 2,
     * giving 4 seconds. When retries do not exceed the cap, n becomes 0 (1 second) if
     * immediateReloadSwitch is on, and otherwise stays at the retry count.
     */
    private fun scheduleAdUnitReload(unit: AdUnit, updatedReloadCap: Int) {
        var reloadCap = unit.reloadBucketRetryCount
        if (updatedReloadCap != -1) {
            if (updatedReloadCap < unit.reloadBucketRetryCount) {
                reloadCap = unit.reloadBucketRetryCount - updatedReloadCap
            } else if (rewardedCaching.immediateReloadSwitch) {
                reloadCap = 0
            }
        }
        Logger.d("MultiMediation:","rewardedController: scheduling reload, bucketReloadCap: $updatedReloadCap, retryAttempt: ${unit.reloadBucketRetryCount}, retryDelay: $reloadCap")
        val delay = 2.0.pow(min(6, reloadCap).toDouble())
        // Captured now so the scheduled task reloads by name.
        val adUnitName = unit.name
        ExecutorUtil.scheduleTask({ decisionMaker.getRewardedAdModel().calculateFloorAndLoad(adUnitName, "retry_request") }, delay.toLong() * 1000)
    }

    /**
     * Uses a neutral multiplier of 1.0 when caching is disabled.
     */
    fun getAdmobFloorFixMultiplier(code: Int): Double {
        if (isRewardedCachingEnabled()) {
            return rewardedCaching.getAdmobFloorFixMultiplier(code)
        }
        return 1.0
    }

    /**
     * Unlike getAdmobFloorFixMultiplier, this reads the caching settings whether or not caching is
     * enabled.
     */
    fun getFloorMultipliers(code: Int): Pair<Number, Number> {
        return rewardedCaching.getBucketFloorMultiplier(code)
    }

    fun getBucketReloadCapValueIndex(code: Int): Pair<Number, Number> {
        return rewardedCaching.getBucketReloadCapValueIndex(code)
    }

    /**
     * Gives the CPM of the best loaded eligible unit, or 0.0 when none is loaded or its unit is
     * missing.
     */
    val maxRvPlacementCpm: Double
        get() {
            val sortedAdUnitNames = sortedAdUnitNames
            if (sortedAdUnitNames.isEmpty()) return 0.0
            val adUnit = decisionMaker.getAdUnitForAdUnitName(sortedAdUnitNames[0])
            return adUnit?.cpm ?: 0.0
        }

}
