/*
 * Drives one app-open ad placement through the MAX platform wrapper. initialize reuses or builds
 * the "APP_OPEN" ad unit, creates the platform ad object and starts the first load, and show
 * checks readiness before asking the platform to present. Ad unit state lives in name and
 * ad-unit-id maps held by maxController.maxPlatform, so each change to an AdUnitAo is written back
 * through updateNameToAdUnitMap. Platform events arrive as paired methods: the "Logic" ones notify
 * the single mediation decision maker, and the "Properties" ones update ad unit flags and start
 * reloads. Failed loads are retried on a timer with exponential backoff.
 */
package `in`.mellavo.admon.mediation.max.model.appOpen

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.AdModelInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitAo
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.min
import kotlin.math.pow

class MaxAppOpen : AdModelInterface {
    private val _maxController: MaxController

    /**
     * Set to true in show just before appOpenShow is called, and set back to false when the
     * platform refuses the show, and by onAdDisplayFailedProperties and onAdHiddenProperties.
     */
    var isPlacementPlaying: Boolean = false
        private set

    /**
     * Set only at the end of a successful initialize; isAvailable and show return false until
     * then, while load does not check it.
     */
    private var isInitialized = false

    constructor(maxController: MaxController) {
        _maxController = maxController
    }

    private fun createAppOpenAdObj(ao: AdUnitAo?) {
        if (ao == null) {
            return
        }
        // The platform ad object is created only when the controller accepts the ad unit id;
        // otherwise nothing is created.
        if (_maxController.checkAndVerifyAdUnit(ao.adUnitId)) {
            _maxController.maxPlatform.appOpenCreateAdObj(ao)
        }
    }

    private fun createAppOpenAdUnit(placementName: String, adUnitId: String?): AdUnitAo? {
        Logger.d("Mediation: Max:", "MaxAppOpen: createAppOpenAdUnit: name - " + placementName + " adUnitId - " + adUnitId)
        // Only the "APP_OPEN" placement is accepted, so any other name, or an id that fails
        // validation, yields null.
        if (!MediationUtil.isValidString(placementName) || placementName != "APP_OPEN") {
            return null
        }
        if (!MediationUtil.isValidString(adUnitId)) {
            return null
        }
        return AdUnitAo(placementName, MediationConstants.AD_TYPE_APP_OPEN, MediationConstants.AD_GAME_PLACEMENT_APP_OPEN, adUnitId!!, "app_open", 1)
    }

    private fun getAdUnitForName(placementName: String): AdUnitAo? {
        return _maxController.maxPlatform.getAppOpenAdUnitForName(placementName)
    }

    private fun updateAdUnitIdToNameMap(adUnitId: String, placementName: String) {
        _maxController.maxPlatform.updateAppOpenAdUnitIdToNameMap(adUnitId, placementName)
    }

    val nameToAdUnitMap: HashMap<String, AdUnitAo>
        get() = _maxController.maxPlatform.appOpenNameToAdUnitMap

    override fun initialize() {
        // The health check gets the same two conditions as the if below, so it is recorded even
        // when app-open ads are off for the session.
        MediationHealth.checkIntegration("APP_OPEN", AdmonMediation.instance.admonConfig.mediationAppOpenEnabled() && _maxController.maxFeatureControllerInstance.surfacingAppOpen?.isAppOpenAdsEligibleInTheSession == true)
        if (AdmonMediation.instance.admonConfig.mediationAppOpenEnabled() && _maxController.maxFeatureControllerInstance.surfacingAppOpen?.isAppOpenAdsEligibleInTheSession == true) {
            Logger.d("Mediation: Max:", "MaxAppOpen: initialize")
            var adUnit = getAdUnitForName("APP_OPEN")
            if (adUnit == null) {
                Logger.w("Mediation: Max:", "MaxAppOpen: adUnit not created till initialize")
                // No id is passed here, so this fallback gets a unit only if
                // MediationUtil.isValidString accepts null. When it yields null, init tracks
                // "fail" and returns with isInitialized still false.
                adUnit = createAppOpenAdUnit("APP_OPEN", null)
                if (adUnit == null) {
                    Logger.w("Mediation: Max:", "MaxAppOpen: App Open initialization skipped APP_OPEN")
                    AdmonMediation.instance.mediation.trackAd("app_open", "app_open_init", "", "fail", "", "")
                    return
                }
                updateNameToAdUnitMap(adUnit.name, adUnit)
                updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
            }
            // The ad object must exist before load, because load passes the same unit to
            // appOpenLoad.
            createAppOpenAdObj(adUnit)
            load("APP_OPEN")
            AdmonMediation.instance.mediation.trackAd("app_open", "app_open_init", "", "success", "", "")
            MediationHealth.checkInitialization("APP_OPEN")
            isInitialized = true
        }
    }

    override fun isAvailable(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxAppOpen: isAvailable: placement - $placementName")
        if (!isInitialized) return false
        val ao = getAdUnitForName(placementName)
        if (ao == null) {
            Logger.e("Mediation: Max:", "MaxAppOpen: adUnit not present for app open in isAvailable $placementName")
            return false
        }
        // Both the loaded flag set in onAdLoaded and the platform's own readiness check must hold.
        return ao.loaded && _maxController.maxPlatform.appOpenIsReady(ao)
    }

    override fun load(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxAppOpen: load: placement - " + placementName)
        val ao = getAdUnitForName(placementName)
        if (ao == null) {
            Logger.e("Mediation: Max:", "MaxAppOpen: adUnit not present for app open in load")
            return false
        }
        // A repeat call while a request is pending, or after a fill, returns true without sending
        // a new request.
        if (ao.loadInProgress) {
            Logger.d("Mediation: Max:", "MaxAppOpen: App Open load already in progress")
            return true
        }

        if (ao.loaded) {
            Logger.d("Mediation: Max:", "MaxAppOpen: App Open loaded already")
            return true
        }

        Logger.d("Mediation: Max:", "MaxAppOpen: Calling to load app open")
        // The count, the in-progress flag and the timestamp are set and written back before
        // appOpenLoad, so callbacks that look the unit up by id already see the pending request.
        ao.incRequestCount()
        ao.loadInProgress = true
        ao.setRequestTimeStamp()
        updateNameToAdUnitMap(ao.name, ao)
        AdmonMediation.instance.featureController.getUIDIntegration().setUidTokenToNetworks()
        if (!_maxController.maxPlatform.appOpenLoad(ao)) {
            ao.loadInProgress = false
            updateNameToAdUnitMap(ao.name, ao)
            return false
        }
        val retryStatus =
            (if (ao.retryCount > 1) "retry" else "fresh") + "@" + ao.cpmCeil + "@" + ao.cpmFloor
        // For example, ad unit "abc" on its third request gives "abc@@@3".
        val xmlData = ao.adUnitId + "@@@" + ao.requestCount
        AdmonMediation.instance.mediation.trackAdWithAdUnit(ao, "request", "" + ao.adTimeSinceView, retryStatus, xmlData)
        return true
    }

    /**
     * Does nothing; reloads come from load and the callback handlers.
     */
    override fun reload(placementName: String) {
    }

    /**
     * Always returns false.
     */
    override fun hide(): Boolean {
        return false
    }

    override fun show(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxAppOpen: show: placement - " + placementName)
        if (!isInitialized) {
            return false
        }
        val ao = getAdUnitForName(placementName)
        if (ao == null) {
            Logger.e("Mediation: Max:", "MaxAppOpen: adUnit not present for app open in show")
            return false
        }

        // Outcomes: false when not initialized or when there is no unit; true when available and
        // the platform shows it; false with a "request_fail" event when available but the platform
        // refuses; and false when not available.
        if (isAvailable(placementName)) {
            isPlacementPlaying = true
            if (_maxController.maxPlatform.appOpenShow(ao)) {
                val xmlData = ao.adUnitId + "@@@" + ao.requestCount + "@" + ao.gameViewRequestCount
                AdmonMediation.instance.mediation.trackAdWithAdUnit(ao, "view_request", "", "", xmlData)
                return true
            }

            isPlacementPlaying = false
            AdmonMediation.instance.mediation.trackAdWithAdUnit(ao, "request_fail", "", "", "")
            return false
        } else {
            Logger.e("Mediation: Max:", "MaxAppOpen: ad is not ready to show $placementName")
        }
        return false
    }

    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        // Only the first id is used. An empty list passes "" to both the health check and
        // createAppOpenAdUnit.
        val firstAdUnitId = if (adUnitIds.isEmpty()) "" else adUnitIds.get(0)
        MediationHealth.checkAdUnitsComputed(placementName, firstAdUnitId)
        Logger.d("Mediation: Max:", "MaxAppOpen: updateAdUnit " + firstAdUnitId)
        val ao = createAppOpenAdUnit(placementName, firstAdUnitId)
        if (ao == null) {
            Logger.w("Mediation: Max:", "MaxAppOpen: AppOpen could not assign ad unit Id")
            return
        }
        // Registering under both keys lets show and load find the unit by name and lets platform
        // callbacks find it by ad unit id.
        updateNameToAdUnitMap(ao.name, ao)
        updateAdUnitIdToNameMap(ao.adUnitId, ao.name)
    }

    fun onAdClickedLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxAppOpen: App Open clicked " + ad.placement)
        // The !! throws NullPointerException if the mediation's singleMediationDecisionMaker is
        // not set. The same holds in the other Logic handlers and in onAdLoaded.
        val mediationDecisionMaker = AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
        mediationDecisionMaker.onAdClicked("APP_OPEN")
    }

    fun onAdDisplayFailedLogic(ad: MaxAdInfo, error: String) {
        Logger.d("Mediation: Max:", "MaxAppOpen: App Open view failed " + ad.placement)
        val mediationDecisionMaker = AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
        mediationDecisionMaker.onAdDisplayFailed("APP_OPEN", error)
    }

    fun onAdDisplayedLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxAppOpen: App Open view " + ad.placement)
        // On display, this marks an app-open view in application data, notifies the decision maker
        // and the surfacing feature, and records "appOpen" as the screen after app pause.
        AdmonMediation.instance.applicationData.setAppOpenView(true)
        val mediationDecisionMaker = AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
        mediationDecisionMaker.onAdDisplayed("APP_OPEN")
        _maxController.maxFeatureControllerInstance.surfacingAppOpen?.handleAppOpenAdShown()
        AdmonMediation.instance.mediation.mediationData.setScreenAfterAppPause("appOpen")
    }

    fun onAdHiddenLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxAppOpen: App Open hidden " + ad.placement)
        val mediationDecisionMaker = AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
        mediationDecisionMaker.onAdHidden("APP_OPEN")
    }

    fun onAdClickedProperties(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxAppOpen: App Open clicked clicked property " + ad.placement)
    }

    fun onAdDisplayFailedProperties(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxAppOpen: App Open view failed property " + ad.placement)
        isPlacementPlaying = false
        resetInterpretedAdType()

        // Callbacks resolve the unit by ad unit id. The cast throws ClassCastException if the map
        // holds a different AdUnit subtype.
        val ao = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitAo?
        if (ao == null) {
            Logger.e("Mediation: Max:", "MaxAppOpen: adUnit not present for app open in onAdDisplayedFailed")
            return
        }
        // Clearing revenue and the loaded flag makes isAvailable false until the reload below
        // fills again.
        ao.revenue = 0.0
        ao.loaded = false
        updateNameToAdUnitMap(ao.name, ao)
        var placementName = ad.placement
        // Falls back to the unit's own name when the callback carries no usable placement, so the
        // reload still finds the unit.
        if (!MediationUtil.isValidString(placementName)) {
            placementName = ao.name
        }
        load(placementName)
    }

    fun onAdDisplayedProperties(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxAppOpen: AppOpen view property " + ad.placement)
        val ao = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitAo?
        if (ao == null) {
            Logger.e("Mediation: Max:", "MaxAppOpen: adUnit not present for AppOpen in onAdDisplayed")
            return
        }

        // The view is counted and loaded is cleared, so the next show needs a new fill. No reload
        // is started here; it comes when the ad is hidden.
        ao.revenue = 0.0
        ao.incViewCount()
        ao.loaded = false
        ao.setViewTimeStamp()
        updateNameToAdUnitMap(ao.name, ao)
    }

    fun onAdHiddenProperties(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxAppOpen: App Open hidden property " + ad.placement)
        isPlacementPlaying = false
        resetInterpretedAdType()
        val ao = getAdUnitForAdUnitId(ad.adUnitId)
        if (ao == null) {
            Logger.e("Mediation: Max:", "MaxAppOpen: adUnit not present for app open in onAdHiddenProperties")
            return
        }
        // Reloads by the unit's own name, whatever placement the callback carries.
        load(ao.name)
    }

    fun onAdLoaded(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxAppOpen: App Open loaded " + ad.placement)
        val ao = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitAo?
        if (ao == null) {
            Logger.e("Mediation: Max:", "MaxAppOpen: adUnit not present for app open in onAdLoaded")
            return
        }
        Logger.d("Mediation: Max:", "MaxAppOpen: loaded placement name " + ao.name)
        // The in-progress flag and the retry count are reset on every fill. Revenue, network data
        // and loaded=true are set only when the platform also reports the ad ready.
        ao.loadInProgress = false
        ao.resetRetryCount()
        if (_maxController.maxPlatform.appOpenIsReady(ao)) {
            ao.revenue = ad.revenue
            ao.loadedNetwork = ad.networkName
            ao.networkPlacement = ad.networkPlacement
            ao.creativeId = ad.adReviewCreativeId ?: ""
            ao.loaded = true
            ao.setLoadTimeStamp()
        }
        updateNameToAdUnitMap(ao.name, ao)
        val mediationDecisionMaker = AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
        // The decision maker is told of the load even when the readiness check above failed.
        mediationDecisionMaker.onAdLoaded("APP_OPEN")
    }

    fun onAdLoadFailed(adUnitId: String, error: String, waterfallName: String?) {
        Logger.d("Mediation: Max:", "MaxAppOpen: App Open load failed $adUnitId")
        val ao = getAdUnitForAdUnitId(adUnitId) as AdUnitAo?
        if (ao == null) {
            Logger.e("Mediation: Max:", "MaxAppOpen: adUnit not present for app open in onAdLoadFailed")
            return
        }
        Logger.d("Mediation: Max:", "MaxAppOpen: load fail placement name " + ao.name)
        // retryCount is raised before the delay is computed, so delays are 2000 ms for count 1,
        // 8000 ms for count 3, and 64000 ms from count 6 on.
        ao.incRetryCount()
        ao.loadInProgress = false
        ao.loaded = false

        updateNameToAdUnitMap(ao.name, ao)
        // Exponential backoff, capped at 2^6 seconds
        val retryAfter = 2.0.pow(min(6, ao.retryCount).toDouble()) * 1000
        val finalWaterfallName = if (waterfallName == null) "" else waterfallName
        // The task tracks a "retry" event and then reloads by the unit's name. If scheduling
        // throws, the handler only logs, and no further retry is queued.
        ExecutorUtil.scheduleTask({
            val xmlData = ao.adUnitId + "@" + finalWaterfallName
            AdmonMediation.instance.mediation.trackAdWithAdUnit(ao, "retry", "" + ao.retryCount, "", xmlData)
            load(ao.name)
        }, retryAfter.toLong(),
            { e: Exception ->
                Logger.e(
                    "Mediation: Max:",
                    "Could not schedule retrying load",
                    e
                )
            }
        )
    }

    /**
     * Writes the unit back into the platform's name map. load and every state-changing callback
     * call this after mutating the unit.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitAo) {
        _maxController.maxPlatform.updateAppOpenNameToAdUnitMap(name, adUnit)
    }

    /**
     * Lets the controller show the app-open unit for another game placement (e.g. 7, screen
     * transition), so its callbacks are routed there; resetInterpretedAdType undoes it.
     */
    fun setInterpretedAdType(placementName: String, gamePlacement: Int) {
        val ao = getAdUnitForName(placementName) ?: return
        ao.gamePlacement = gamePlacement
        updateNameToAdUnitMap(ao.name, ao)
    }

    fun resetInterpretedAdType() {
        for ((_, ao) in nameToAdUnitMap) {
            ao.resetGamePlacement()
            updateNameToAdUnitMap(ao.name, ao)
        }
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return _maxController.maxPlatform.getAppOpenNameForAdUnitId(adUnitId)
    }

    /**
     * Returns the base AdUnit type, which is why the callbacks above cast it to AdUnitAo.
     */
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return _maxController.maxPlatform.getAppOpenAdUnitForAdUnitId(adUnitId)
    }

}
