/*
 * Decides when interstitial ad units are initialized, shown, reloaded and destroyed, using
 * settings held by InterstitialCaching and unit state from MultiMediationDecisionMaker.
 * updateVariant should run before initialize, because initialize loads the caching settings for
 * the stored variant, and every later query reads those settings. With caching enabled, the units
 * come from the caching list; otherwise a single default unit name is used. The load-failure and
 * hidden callbacks feed a retry loop: failures schedule calculateFloorAndLoad with an exponential
 * delay, and hides may destroy one underperforming unit and reload it.
 */
package `in`.mellavo.admon.multiMediation.placementController.interstitialController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.delay
import kotlin.math.pow

class InterstitialController(private val decisionMaker: MultiMediationDecisionMaker) {
    /**
     * Owns every caching setting this controller reads, such as the enabled flag, the multipliers,
     * the thresholds and the unit lists.
     */
    private val interstitialCaching = InterstitialCaching()
    /**
     * Set only at the end of initialize, so a call that returns early or throws leaves it false
     * and the next call runs the setup again.
     */
    private var isInitialized = false

    /**
     * Stays 0 until updateVariant stores the experiment variant read from config.
     */
    private var interstitialVariant = 0

    val isInterstitialCachingEnabled: Boolean
        get() = interstitialCaching.getInterstitialCachingEnabled()

    val cachingInstance: InterstitialCaching
        get() = interstitialCaching

    val variant: Int
        get() = interstitialVariant

    fun updateVariant() {
        val admonMediation = AdmonMediation.instance
        // The value is passed to loadInterstitialCaching on the next initialize, so updating it
        // after initialization has no effect on the loaded settings.
        interstitialVariant = admonMediation.admonConfig.getExperimentVariant("admon_multi_mediation_inter_psg")
        Logger.d("MultiMediation:", "interstitialController: interstitial variant is: $interstitialVariant")
    }

    suspend fun initialize() {
        if (isInitialized) return

        Logger.d("MultiMediation:", "interstitialController: controller initialize")

        // Must run before the enabled check below, because that check reads the settings loaded
        // here.
        interstitialCaching.loadInterstitialCaching(interstitialVariant)

        val model = decisionMaker.getInterstitialAdModel()
        Logger.d("MultiMediation:", "interstitialController: initializing adModel")
        model.initialize()

        if (interstitialCaching.getInterstitialCachingEnabled()) {
            initializeAdUnits(interstitialCaching.getAdUnitsToInit(), interstitialCaching.getTimeToInitialize())
        } else {
            val defaultAdUnits = mutableListOf(MultiMediationEligibility.instance.getDefaultAdUnitName(MediationConstants.AD_TYPE_INTERSTITIAL))
            // Without caching, only the default unit is initialized, with a fixed spacing of 30
            // seconds.
            initializeAdUnits(defaultAdUnits, 30)
        }

        isInitialized = true
    }

    /**
     * Starts units one at a time so their work does not overlap: it waits for free memory before
     * each unit except the first, and sleeps timeToInitialize seconds after each unit that reports
     * success.
     */
    private suspend fun initializeAdUnits(adUnits: List<String>, timeToInitialize: Int) {
        var countAdUnitsInitiated = 0

        Logger.d("MultiMediation:", "interstitialController: initializing interstitial adUnits.")

        if (adUnits.isEmpty()) {
            Logger.d("MultiMediation:", "interstitialController: adUnits empty, returning. ")
            return
        }
        Logger.d("MultiMediation:", "interstitialController: starting adUnit initialization")

        for (adUnitName in adUnits) {
            if (countAdUnitsInitiated != 0) {
                // Skipped for the first unit so that initialization starts at once.
                MediationUtil.waitForMinMemoryAvailable(timeToInitialize)
            }
            // Counted before the type checks, so a skipped type-3 unit still makes the next unit
            // wait for memory.
            countAdUnitsInitiated++
            Logger.d("MultiMediation:", "interstitialController: initializing adUnit: $adUnitName")
            if (MediationUtil.getAdTypeForAdUnitName(adUnitName) == MediationConstants.AD_TYPE_REWARDED) continue
            // Only ad type 1 is passed to initAdUnit; any other type counts as a failed init and
            // adds no delay.
            val initStatus = if (MediationUtil.getAdTypeForAdUnitName(adUnitName) == MediationConstants.AD_TYPE_INTERSTITIAL) decisionMaker.getInterstitialAdModel().initAdUnit(adUnitName, timeToInitialize) else false
            Logger.d("MultiMediation:", "interstitialController: InitStatus: $adUnitName::$initStatus")

            // A successful init with timeToInitialize 30 suspends for 30 * 1000 = 30000 ms before
            // the next unit.
            if (initStatus) delay(timeToInitialize.toLong() * 1000)
        }
    }

    val maxItPlacementCpm: Double
        get() {
            // The list is sorted by descending CPM, so index 0 holds the highest loaded CPM; the
            // result is 0.0 when nothing is loaded.
            val loadedAdUnitNames = sortedAdUnitNames
            if (loadedAdUnitNames.isEmpty()) return 0.0
            return decisionMaker.getAdUnitForAdUnitName(loadedAdUnitNames[0])?.cpm ?: 0.0
        }

    /**
     * Returns the plain CPM, so type-3 units sort on the same value as all other units.
     */
    private fun getRvInItAdjustedCpm(adUnit: AdUnit): Double {
        return adUnit.cpm
    }
    val sortedAdUnitNames: MutableList<String>
        get() {
            // eligibleAdUnits returns a new list on each call, so the removeAll below never
            // changes the caching's own list.
            val loadedAdUnitNames = eligibleAdUnits
            loadedAdUnitNames.removeAll { s ->
                val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(s)
                // A name with no matching unit counts as not loaded and is dropped.
                !(adUnit?.loaded ?: false)
            }

            loadedAdUnitNames.sortWith { s1, s2 ->
                val adUnit2 = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(s2)
                val adUnit1 = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(s1)
                val cpm2 = if (adUnit2 == null) 0.0 else (if (adUnit2.mediationAdType == MediationConstants.AD_TYPE_REWARDED) getRvInItAdjustedCpm(adUnit2) else adUnit2.cpm)
                val cpm1 = if (adUnit1 == null) 0.0 else (if (adUnit1.mediationAdType == MediationConstants.AD_TYPE_REWARDED) getRvInItAdjustedCpm(adUnit1) else adUnit1.cpm)
                // Comparing cpm2 against cpm1 sorts in descending order, so CPMs 2.0, 5.0 and 3.0
                // end up as 5.0, 3.0, 2.0.
                cpm2.compareTo(cpm1)
            }
            return loadedAdUnitNames
        }
    val eligibleAdUnits: MutableList<String>
        get() {
            // Mirrors the fallback in initialize, so callers see the same unit set that was
            // initialized.
            if (!interstitialCaching.getInterstitialCachingEnabled()) {
                return mutableListOf(MultiMediationEligibility.instance.getDefaultAdUnitName(MediationConstants.AD_TYPE_INTERSTITIAL))
            }
            return interstitialCaching.getAdUnitsToInit().toMutableList()
        }
    fun getEligibleAdUnitNames(): MutableList<String> {
            if (interstitialCaching.getInterstitialCachingEnabled()) {
                return interstitialCaching.getAdUnitsToInit().toMutableList()
            }
            return mutableListOf(MultiMediationEligibility.instance.getDefaultAdUnitName(MediationConstants.AD_TYPE_INTERSTITIAL))
        }

    /**
     * True when at least one eligible unit is currently loaded.
     */
    val isAnyAdAvailable: Boolean
        get() {
            val loadedAdUnits = sortedAdUnitNames
            Logger.d("MultiMediation:", "interstitialController: loadedAdUnits:$loadedAdUnits")
            return !loadedAdUnits.isEmpty()
        }

    /**
     * First tries the loaded AdMob default units when their historic average, scaled by the show
     * multiplier, is at least the top loaded CPM. If none of them shows, it walks the loaded units
     * from highest CPM down and stops at the first successful show.
     */
    suspend fun showAnyAdAvailable(): Boolean {
        val eligibleAdUnits = sortedAdUnitNames
        // Returns before any default check, so a default unit is never shown unless at least one
        // eligible unit is also loaded.
        if (eligibleAdUnits.isEmpty()) return false

        // send defaultBucketAds
        var showStatus = false
        val admobDefaultAdUnits = decisionMaker.getInterstitialAdModel().admobDefaultLoadedAdUnits
        Logger.d("MultiMediation:", "interstitialController: admobDefaultAdUnits:$admobDefaultAdUnits")

        if (!admobDefaultAdUnits.isEmpty()) {
            val historicCpm = decisionMaker.getInterstitialAdModel().getAvgHistoricCpm()
            val admobDefaultShowMultiplier = interstitialCaching.getAdmobDefaultShowMultiplier()

            val highestLoadedAdCpm = decisionMaker.getAdUnitForAdUnitName(eligibleAdUnits[0])?.cpm ?: 0.0

            Logger.d("MultiMediation:", "interstitialController: historicAvg:" + historicCpm + ", defaultShowMultiplier:" + admobDefaultShowMultiplier + ", highestLoadedAdCpm: " + highestLoadedAdCpm)
            // With a historic average of 2.0 and a multiplier of 1.5, the product is 3.0, so
            // defaults are tried first whenever the best loaded CPM is at most 3.0.
            if (historicCpm * admobDefaultShowMultiplier >= highestLoadedAdCpm) {
                for (adUnitName in admobDefaultAdUnits) {
                    Logger.d("MultiMediation:", "interstitialController: sending showCall default: $adUnitName")
                    showStatus = MultiMediationDecisionMaker.instance.checkAndShowAd(adUnitName, 1)
                    if (showStatus) break
                }
            }
        }

        // Runs when no default was loaded, when the default condition failed, or when every
        // default show attempt returned false.
        if (!showStatus) {
            Logger.d("MultiMediation:", "interstitialController: sending showCall: $eligibleAdUnits")
            for (adUnitName in eligibleAdUnits) {
                Logger.d("MultiMediation:", "interstitialController: sending showCall Normal: $adUnitName")
                showStatus = MultiMediationDecisionMaker.instance.checkAndShowAd(adUnitName, 1)
                if (showStatus) break
            }
        }

        Logger.d("MultiMediation:", "interstitialController: showStatus: $showStatus")
        return showStatus
    }

    fun getFloorMultipliers(idx: Int): Pair<Number, Number> {
        return interstitialCaching.getBucketFloorMultiplier(idx)
    }

    /**
     * Caching off means no floor adjustment, so 1.0 is returned.
     */
    fun getAdmobFloorFixMultiplier(historicCpm: Int, isPartialLoad: Boolean): Double {
        if (!isInterstitialCachingEnabled) {
            return 1.0
        }
        return interstitialCaching.getAdmobFloorFixMultiplier(historicCpm, isPartialLoad)
    }

    fun getBucketReloadCapValueIndex(numberOfAdUnitsLoaded: Int): Pair<Number, Number> {
        return interstitialCaching.getBucketReloadCapValueIndex(numberOfAdUnitsLoaded)
    }

    // AD_EVENT_CALLBACKS

    fun onAdLoaded(adUnitName: String) {
        // Unknown names are ignored; a known unit is assumed to be an AdUnitIt, and the cast
        // throws if it is not.
        val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return

        val adUnitIt = adUnit as AdUnitIt
        // A successful load clears the retry count, so the next failure starts again at a short
        // delay.
        adUnitIt.resetReloadBucketRetryCount()
    }

    fun onAdLoadFailed(adUnitName: String) {
        val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return

        val adUnitIt = adUnit as AdUnitIt
        if (interstitialCaching.getInterstitialCachingEnabled()) {
            // The pair's first value is the reload cap and the second is the bucket index, and
            // both are chosen by how many units are currently loaded.
            val reloadCapVal = getBucketReloadCapValueIndex(decisionMaker.getInterstitialAdModel().numberOfLoadedAdUnits)
            Logger.d("MultiMediation:", "interstitialController: onAdLoadFailed: currentBucketReloadCap: " + reloadCapVal.first)
            // An index of -1 skips the bucket bookkeeping, and the retry uses the returned cap
            // with the current count unchanged.
            if (reloadCapVal.second.toInt() == -1) {
                Logger.d("MultiMediation:", "interstitialController: onAdLoadFailed: error in getting reloadCpm, scheduling exponential retry")
                this.scheduleAdUnitReload(adUnitIt, reloadCapVal.first.toInt())
                return
            }
            // A bucket change means earlier retries were counted against another cap, so the count
            // restarts before this failure is added.
            if (reloadCapVal.second.toInt() != adUnitIt.loadBucketIndex) {
                Logger.d("MultiMediation:", "interstitialController: onAdLoadFailed: reloadCapIndex has changed, resetting retry attempt:")
                adUnitIt.resetReloadBucketRetryCount()
            }
            adUnitIt.loadBucketIndex = reloadCapVal.second.toInt()
            adUnitIt.incReloadBucketRetryCount()

            scheduleAdUnitReload(adUnitIt, reloadCapVal.first.toInt())
        } else {
            Logger.d("MultiMediation:", "interstitialController: caching disabled, scheduling exponential retry")
            // A cap of -1 makes scheduleAdUnitReload use the raw retry count, which gives plain
            // exponential backoff.
            adUnitIt.incReloadBucketRetryCount()
            scheduleAdUnitReload(adUnitIt, -1)
        }
    }

    fun onAdDisplayed(adUnitName: String) {
        Logger.d("MultiMediation:", "interstitialController: onAdDisplayed received for $adUnitName")

        AdmonMediation.instance.mediation.mediationData.setScreenAfterAppPause("IT")
    }

    suspend fun onAdHidden(adUnitName: String) {
        val listeners = AdmonMediation.instance.mediationListeners
        listeners?.onInterstitialAdHidden()

        Logger.d("MultiMediation:", "interstitialController: onAdHidden received for $adUnitName")

        // A hide is the point where a reload is considered, so at most one low-value unit is
        // replaced after each shown ad.
        checkAndDestroyLowestCpmAd()
    }

    /**
     * Destroys and reloads at most one unit per call, scanning the interstitial model's sorted
     * units. A mediation source 5 unit with CPM 0.0 is judged against the 5-entry historic
     * average, and any other unit is judged against the overall historic average times the reload
     * threshold.
     */
    internal suspend fun checkAndDestroyLowestCpmAd() {
        Logger.d("MultiMediation:", "interstitialController: checkAndDestroyLowestCpmAd 1")

        if (!interstitialCaching.getInterstitialCachingEnabled()) return

        Logger.d("MultiMediation:", "interstitialController: checkAndDestroyLowestCpmAd 2")
        if (!interstitialCaching.getReloadAdUnitFlag()) return

        Logger.d("MultiMediation:", "interstitialController: checkAndDestroyLowestCpmAd 3")
        val loadedAdUnitNames = decisionMaker.getInterstitialAdModel().sortedInterstitialAdUnits
        // Units from mediation source 3 are never considered for destruction.
        loadedAdUnitNames.removeAll { s ->
            val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(s)
            (adUnit != null && adUnit.mediationSource == 3)
        }

        Logger.d("MultiMediation:", "interstitialController: checkAndDestroyLowestCpmAd 4: $loadedAdUnitNames")
        if (loadedAdUnitNames.isEmpty()) {
            return
        }
        val loadedAdUnitNames2 = sortedAdUnitNames
        // Requires at least one loaded eligible unit, whose top CPM gates the source-5 destroy
        // below.
        if (loadedAdUnitNames2.isEmpty()) return
        val topPlacementCpm = decisionMaker.getAdUnitForAdUnitName(loadedAdUnitNames2[0])?.cpm ?: 0.0

        val historicAvg = decisionMaker.getInterstitialAdModel().getAvgHistoricCpm()
        val historic5Cpm = decisionMaker.getInterstitialAdModel().getAvgHistoricCpm(5)
        Logger.d("MultiMediation:", "interstitialController: checkAndDestroyLowestCpmAd 5: $historicAvg, $historic5Cpm, $topPlacementCpm")
        // With no historic average, every threshold would be zero, so nothing is destroyed.
        if (historicAvg == 0.0) return

        for (adUnitName in loadedAdUnitNames) {
            // destroy the first adUnit that falls below its destroy threshold
            val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: continue
            // Zero-CPM source-5 units never reach the threshold check below; they are destroyed
            // only while the best loaded CPM is at least the default destroy multiplier times the
            // 5-entry average.
            if (adUnit.mediationSource == 5 && adUnit.cpm == 0.0) {
                if (historic5Cpm == 0.0) continue
                if (topPlacementCpm < interstitialCaching.getAdmobDefaultDestroyMultiplier() * historic5Cpm) {
                    continue
                }
                Logger.d("MultiMediation:", "interstitialController: checkAndDestroyLowestCpmAd 6: destroying " + adUnit.name)
                destroyAndReloadAdUnit(adUnit, "ADMOB_DEFAULT_DESTROY")
                break
            }

            // With a historic average of 4.0 and a threshold of 0.5, the first unit under 2.0 CPM
            // is destroyed.
            if (adUnit.cpm < historicAvg * interstitialCaching.getReloadCpmThreshold()) {
                Logger.d("MultiMediation:", "interstitialController: checkAndDestroyLowestCpmAd 7: destroying " + adUnit.name)
                destroyAndReloadAdUnit(adUnit, "IT_THRESHOLD_HIGHER")
                break
            }
        }
    }

    /**
     * Picks a backoff exponent from the retry count and the cap, caps it at 6, and schedules
     * calculateFloorAndLoad after 2^exponent seconds. For example, a count of 5 with a cap of 2
     * gives an exponent of 3, which is 8 seconds.
     */
    private fun scheduleAdUnitReload(adUnitIt: AdUnitIt, reloadCap: Int) {
        var retryAttempt = adUnitIt.reloadBucketRetryCount
        if (reloadCap != -1) {
            // While retries are still within the cap, the immediate-reload switch drops the
            // exponent to 0, which is a 1-second delay; otherwise the raw count is used.
            if (reloadCap >= adUnitIt.reloadBucketRetryCount) {
                if (interstitialCaching.getImmediateReloadSwitch()) {
                    retryAttempt = 0
                }
            } else {
                retryAttempt = adUnitIt.reloadBucketRetryCount - reloadCap
            }
        }
        // Limits the delay to 2^6 = 64 seconds, however many retries have failed.
        retryAttempt = 6.coerceAtMost(retryAttempt)
        val delay = 2.0.pow(retryAttempt.toDouble()).toLong()

        val adUnitName = adUnitIt.name
        ExecutorUtil.scheduleTask({ decisionMaker.getInterstitialAdModel().calculateFloorAndLoad(adUnitName, "retry_request") }, delay * 1000)
    }

    /**
     * Marks the unit unloaded and zeroes its revenue before the destroy is tracked, so it drops
     * out of sortedAdUnitNames right away.
     */
    private suspend fun destroyAndReloadAdUnit(adUnit: AdUnit, destroyReason: String?) {
        adUnit.loaded = false
        adUnit.revenue = 0.0
        AdmonMediation.instance.featureController.unifiedTrackingFeature.destroyTracking(adUnit, "multiMediationItCaching", destroyReason, 1)
        // Only ad type 1 is reloaded here; other types stay unloaded after the destroy.
        if (adUnit.mediationAdType == MediationConstants.AD_TYPE_INTERSTITIAL) {
            decisionMaker.getInterstitialAdModel().calculateFloorAndLoad(adUnit.name, "IT_THRESHOLD_HIGHER")
        }
    }

    fun setTimeForNextInterstitial(timeInSeconds: String) {
    }

    fun updateUserCoolDownTimeNative(userCooldownTime: String) {
    }

    fun checkAndScheduleNextItCall(value: Boolean) {
    }

    val admobDefaultShowMultiplier: Double
        get() = interstitialCaching.getAdmobDefaultShowMultiplier()

    fun sendITAvailableTrackingNative(puzzleType: String, userCooldownTime: String, puzzleClearTime: String) {
    }

    fun sendITGameViewRequestTrackingNative(puzzleType: String) {
    }


}
