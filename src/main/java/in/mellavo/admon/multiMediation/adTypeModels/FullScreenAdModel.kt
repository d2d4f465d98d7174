/*
 * Shared registry of the full-screen ad units (interstitial and rewarded) of multi-mediation:
 * units by name and by id, their creation and first load once their mediation SDK is up, the
 * floor for each load and the historic CPM the placement controllers compare against.
 */
package `in`.mellavo.admon.multiMediation.adTypeModels

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.multiMediation.abInfra.AbInfra
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

abstract class FullScreenAdModel<T : AdUnit>(
    protected val decisionMaker: MultiMediationDecisionMaker,
    private val adType: Int
) {
    // Structure: (adUnitName -> AdUnit)
    val nameToAdUnitMap: HashMap<String, T> = HashMap()
    private val pendingLoadAdUnits = mutableListOf<String>()
    private val initializationLock = Mutex()

    protected abstract fun createAdUnit(adUnitName: String, adUnitId: String, mediationSource: Int): T

    /** The floor multipliers (first, second) of the placement controller for a bucket index. */
    protected abstract fun getFloorMultipliers(bucketIndex: Int): Pair<Number, Number>

    fun initialize() {
        Logger.d("MultiMediation:", "adModel $adType: initializing")
    }

    fun getAdUnitForName(adUnitName: String?): T? = nameToAdUnitMap[adUnitName]

    fun getAdUnitForAdUnitId(adUnitId: String?): T? =
        nameToAdUnitMap.values.firstOrNull { it.adUnitId == adUnitId }

    fun updateNameToAdUnitMap(adUnitName: String, adUnit: T) {
        nameToAdUnitMap[adUnitName] = adUnit
    }

    protected fun countLoadedAdUnits(): Int = nameToAdUnitMap.values.count { it.loaded }

    /** Loaded AdMob units without a price of their own (CPM 0), in name order. */
    val admobDefaultLoadedAdUnits: List<String>
        get() = nameToAdUnitMap.values
            .filter { it.loaded && it.mediationSource == 5 && it.cpm == 0.0 }
            .map { it.name }.sorted()

    /** Loaded units, lowest CPM first. */
    val sortedLoadedAdUnits: MutableList<String>
        get() = nameToAdUnitMap.values.filter { it.loaded }
            .sortedBy { it.cpm }.map { it.name }.toMutableList()

    /** Average CPM of the last n impressions of this ad type (revenue per impression x 1000). */
    suspend fun getAvgHistoricCpm(n: Int): Double {
        val impRev = AdmonMediation.instance.featureController.historicalClientFeature
            .getImpsRevenueSumForAdType(adType, n)
        if (impRev.first == 0) return 0.0
        return impRev.second.toDouble() / impRev.first * 1000
    }

    suspend fun getAvgHistoricCpm(): Double = getAvgHistoricCpm(20)

    /**
     * Creates the unit once and loads it when its SDK is up; otherwise starts the SDK and waits up
     * to timeToInitialize seconds, after which the unit loads or waits for onSdkInitialized.
     */
    suspend fun initAdUnit(adUnitName: String, timeToInitialize: Int): Boolean {
        val adUnit = initializationLock.withLock {
            if (nameToAdUnitMap.containsKey(adUnitName)) return false
            if (MediationUtil.getAdTypeForAdUnitName(adUnitName) != adType) return false
            if (!MultiMediationEligibility.instance.isAdUnitMediationEligible(adUnitName)) return false
            val adUnitId = AbInfra.instance.getDefaultAdUnitIdForAdUnit(adUnitName)
            val mediationSource = MediationUtil.getMediationSourceForAdUnitName(adUnitName)
            if (adUnitId.isEmpty() || mediationSource == -1) {
                Logger.d("MultiMediation:", "adModel $adType: invalid adUnit $adUnitName, not initializing")
                return false
            }
            createAdUnit(adUnitName, adUnitId, mediationSource).also { updateNameToAdUnitMap(adUnitName, it) }
        }
        Logger.d("MultiMediation:", "adModel $adType: created adUnit $adUnitName")
        if (!decisionMaker.getInitStatusOfSource(adUnit.mediationSource)) {
            decisionMaker.initMediation(adUnit.mediationSource)
            var waited = 0
            while (waited < timeToInitialize && !decisionMaker.getInitStatusOfSource(adUnit.mediationSource)) {
                delay(1000)
                waited++
            }
            if (!decisionMaker.getInitStatusOfSource(adUnit.mediationSource)) {
                pendingLoadAdUnits.add(adUnitName)
                return true
            }
        }
        calculateFloorAndLoad(adUnitName, "initial_request")
        return true
    }

    suspend fun onSdkInitialized(mediationSource: Int) {
        for (name in pendingLoadAdUnits.toList()) {
            if (getAdUnitForName(name)?.mediationSource == mediationSource) {
                pendingLoadAdUnits.remove(name)
                calculateFloorAndLoad(name, "initial_request")
            }
        }
    }

    /**
     * Sets the unit's floor to the historic CPM times the controller's floor multiplier for the
     * number of loaded units (no floor without history), then sends the request.
     */
    suspend fun calculateFloorAndLoad(adUnitName: String, via: String) {
        val adUnit = getAdUnitForName(adUnitName) ?: return
        val historicCpm = getAvgHistoricCpm()
        if (historicCpm > 0.0 && adUnit.mediationSource != 5) {
            val multiplier = getFloorMultipliers(countLoadedAdUnits()).first.toDouble()
            adUnit.floorType = "historic_floor"
            adUnit.cpmFloorMultiplier = multiplier.toString()
            adUnit.cpmFloor = MediationUtil.toNonScientificString(historicCpm * multiplier)
        } else {
            adUnit.setNoFloor(historicCpm)
        }
        decisionMaker.sendRequestForAdUnit(adUnitName, via)
    }

    /** Registers the post-bid unit of this ad type (source 3); it is loaded by PostBidAds. */
    protected fun initPostBidAdUnit(adUnitName: String, adUnitId: String) {
        if (nameToAdUnitMap.containsKey(adUnitName)) return
        updateNameToAdUnitMap(adUnitName, createAdUnit(adUnitName, adUnitId, 3))
    }
}
