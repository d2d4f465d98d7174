/*
 * Chooses which banner ad unit to show, shows and hides it through the decision maker, and keeps
 * it fresh with timed reloads and refreshes. The shared state is shouldShow (the game's request to
 * show banners) and adUnitNameInView (the unit on screen), and every show and refresh path checks
 * both. initialize() must finish first: it loads the caching config, sets up the banner ad model
 * and initializes the units one by one. With caching on, checkAndShowBanner picks the top loaded
 * unit and starts its own timers. With caching off, showAnyAdAvailable tries every known unit in
 * turn.
 */
package `in`.mellavo.admon.multiMediation.placementController.bannerController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.delay
import kotlin.math.min
import kotlin.math.pow

/**
 * Every show call to the decision maker passes the type code 2, the same code used to get the
 * default unit name.
 */
class BannerController(private val decisionMaker: MultiMediationDecisionMaker) {
    /**
     * An empty string means no banner is in view. It is set only after a show succeeds and cleared
     * only after a hide succeeds.
     */
    var adUnitNameInView = ""
        private set
    /**
     * The refresh interval of the last shown unit, taken from the caching config.
     * checkAndShowBanner uses it as the window in which a reloaded unit may replace itself without
     * the current banner being hidden.
     */
    private var lastShownBannerRefreshInterval: Long = 0
    /**
     * Only showAnyAdAvailable(true) sets this to true, and only hideBanner(true) clears it. The
     * timers and load callbacks stop doing anything while it is false.
     */
    private var shouldShow = false
    /**
     * The time of the last show attempt. Each new show moves it forward, so a pending refresh
     * timer will skip if a later show happened.
     */
    private var bannerShownAt: Long = 0

    val bannerCaching: BannerCaching
    /**
     * Makes initialize() run only once, even if it is called again.
     */
    private var isInitialized = false
    /**
     * Stays 0 until updateVariant() runs. initialize() passes this value to the caching config, so
     * updateVariant() has to be called before it.
     */
    private var bannerVariant = 0

    init {
        bannerCaching = BannerCaching()
    }

    /**
     * Ignores its argument and always returns true.
     */
    protected fun showOrHideFlutterBanner(showBanner: String): Boolean {
        return true
    }

    fun showOrHideFlutterBanner(visible: Boolean) {
        MultiMediationDecisionMaker.instance.showOrHideFlutterBanner(visible)
    }

    /**
     * Shows the first entry of sortedAdUnitNames, or re-shows the given unit during a refresh. It
     * then gives the shown unit at most one pending reload timer and one pending refresh timer,
     * using its loadScheduled and showScheduled flags, so repeated shows don't stack timers.
     */
    private fun checkAndShowBanner(unit: AdUnit?): Boolean {
        var adUnitInView = unit
        var adUnit: AdUnitBanner

        if (!shouldShow || decisionMaker.getIsAppPaused()) {
            return false
        }
        val adUnitNames = sortedAdUnitNames
        if (adUnitNames.isEmpty()) {
            return false
        }
        val adUnitNameToShow = adUnitNames[0]
        adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitNameToShow) as AdUnitBanner? ?: return false
        val shownAt: Long = MediationUtil.currentTimestamp
        val showResult: Boolean
        // Nothing is in view, so this shows the chosen unit directly and reports the show to
        // tracking.
        if (adUnitNameInView.isEmpty()) {
            if (!shouldShow) return false
            bannerShownAt = shownAt
            showResult = decisionMaker.checkAndShowAd(adUnit.name, 2)
            if (showResult) {
                adUnitNameInView = adUnit.name
                AdmonMediation.instance.featureController.unifiedTrackingFeature.bannerShow(adUnit)
            }
        } else {
            // If a unit is passed in while still inside the refresh window, it may only re-show
            // itself when it is the unit in view, and clearing showScheduled lets a new refresh
            // timer be set. In any other case the current banner is hidden without clearing
            // shouldShow, and the top sorted unit is shown instead.
            if (adUnitInView != null && (shownAt < bannerShownAt + lastShownBannerRefreshInterval || adUnitNameInView.isEmpty())) {
                if (adUnitNameInView != adUnitInView.name) {
                    return false
                }
                adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitNameInView) as AdUnitBanner? ?: return false
                adUnit.showScheduled = false
            } else {
                hideBanner(false)
            }
            bannerShownAt = shownAt
            Logger.d("MultiMediation:", "bannerController: sending show call from checkAndShow: " + adUnit.name + " 2")
            showResult = decisionMaker.checkAndShowAd(adUnit.name, 2)
            if (showResult) {
                adUnitNameInView = adUnit.name
            }
        }
        if (!showResult) {
            return false
        }
        // first is the refresh interval and second is the reload delay, both in seconds, since
        // each is multiplied by 1000 for the scheduler. A first value of -1 keeps the previous
        // refresh window.
        val refreshReload = bannerCaching.getRefreshReloadForAdUnit(adUnit)
        if (refreshReload.first != -1) {
            lastShownBannerRefreshInterval = refreshReload.first.toLong()
        }
        val refreshInterval = lastShownBannerRefreshInterval

        // The unit is looked up again by name when the timer fires, so a unit removed in the
        // meantime is skipped. The reload uses the "view" reason to cache a fresh copy.
        if (!adUnit.loadScheduled) {
            adUnit.loadScheduled = true
            val adUnitNameToReload = adUnit.name
            ExecutorUtil.scheduleTask({
                try {
                    val adUnitToReload = decisionMaker.getAdUnitForAdUnitName(adUnitNameToReload) as AdUnitBanner? ?: return@scheduleTask
                    adUnitToReload.loadScheduled = false
                    Logger.d("MultiMediation:", "bannerController: Reload: sending reload call " + adUnitToReload.name)
                    decisionMaker.getBannerAdModel().calculateCeilFloorAndLoad(adUnitToReload.name, "view")
                } catch (e: Exception) {
                    Logger.e("MultiMediation:", "Exception occurred", e)
                }
            }, refreshReload.second.toLong() * 1000)
        }
        // The refresh only goes ahead if the refresh interval has passed since bannerShownAt and
        // the game still wants banners. Any show in the meantime pushes the deadline back.
        if (!adUnit.showScheduled && refreshInterval > 0) {
            adUnit.showScheduled = true
            val adUnitNameToRefresh = adUnit.name
            ExecutorUtil.scheduleTask({
                try {
                    val adUnitToRefresh = decisionMaker.getAdUnitForAdUnitName(adUnitNameToRefresh) as AdUnitBanner? ?: return@scheduleTask
                    adUnitToRefresh.showScheduled = false
                    val shouldRefresh: Boolean
                    shouldRefresh = if (bannerShownAt + refreshInterval <= MediationUtil.currentTimestamp) {
                        true
                    } else {
                        false
                    }
                    Logger.d("MultiMediation:", "bannerController: Execute Refresh: shouldRefresh: $shouldRefresh gameShowStatus:$shouldShow")
                    if (shouldRefresh && shouldShow) {
                        Logger.d("MultiMediation:", "bannerController: Refresh: sending refresh call " + adUnitToRefresh.name)
                        checkAndShowBanner(adUnitToRefresh)
                    }
                } catch (e: Exception) {
                    Logger.e("MultiMediation:", "Exception occurred", e)
                }
            }, refreshInterval * 1000)
        }
        return true
    }

    /**
     * Initializes units in order. The first unit starts at once, and each later one first waits
     * for minimum free memory. After each successful initAdUnit the coroutine suspends for
     * timeToInitialize seconds, so three successful units with a value of 5 add about 15 seconds
     * of delay.
     */
    private suspend fun initializeAdUnits(adUnitsToInit: List<String>, timeToInitialize: Int) {
        Logger.d("MultiMediation:", "bannerModel: initializing banner adUnits.")
        if (adUnitsToInit.isEmpty()) {
            Logger.d("MultiMediation:", "bannerModel: adUnits empty, returning ")
            return
        }
        var adUnitsProcessed = 0
        for (adUnitName in adUnitsToInit) {
            Logger.d("MultiMediation:", "bannerModel: initializing $adUnitName")
            if(adUnitsProcessed != 0)//dont wait init for first ad unit
                MediationUtil.waitForMinMemoryAvailable(timeToInitialize)
            if(decisionMaker.getBannerAdModel().initAdUnit(adUnitName, timeToInitialize))
                delay(timeToInitialize.toLong() * 1000)
            adUnitsProcessed += 1
        }
    }

    fun addBannerToFlutterView() {
        MultiMediationDecisionMaker.instance.addBannerToFlutterView()
    }

    /**
     * With caching off, the only eligible unit is the single default unit. With caching on, it is
     * a copy of the configured list, so callers can't change the config.
     */
    fun getEligibleAdUnitNames(): List<String> {
        return if (!bannerCaching.bannerCachingEnabled) {
            mutableListOf(MultiMediationEligibility.instance.getDefaultAdUnitName(MediationConstants.AD_TYPE_BANNER))
        } else {
            bannerCaching.adUnitsToInit.toMutableList()
        }
    }

    fun getIsBannerCachingEnabled(): Boolean {
        return bannerCaching.bannerCachingEnabled
    }

    /**
     * With caching off, this returns every known name in the map's key order, loaded or not. With
     * caching on, only loaded units are kept, sorted by loadTimeStamp: newest first when
     * earliestLoadedShowFlag is set, oldest first otherwise. A missing unit counts as timestamp
     * 0.0.
     */
    val sortedAdUnitNames: List<String>
        get(){
            val allAdUnitNames = decisionMaker.getBannerAdModel().nameToAdUnitMap.keys.toMutableList()
            if (!bannerCaching.bannerCachingEnabled) {
                return allAdUnitNames
            }
            allAdUnitNames.removeAll { adUnitName: String ->
                val adUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(adUnitName)
                !(adUnit?.loaded ?: false)
            }
            allAdUnitNames.sortWith(
                if (bannerCaching.earliestLoadedShowFlag) {
                    compareByDescending {
                        MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(it)?.loadTimeStamp
                            ?: 0.0
                    }
                } else {
                    compareBy {
                        MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(it)?.loadTimeStamp
                            ?: 0.0
                    }
                })

            return allAdUnitNames //the first is being chosen as the one to show
        }

    val variant: Int
        get() = bannerVariant

    /**
     * A user-initiated hide clears shouldShow and records the hide count, the hide time and a
     * tracking event. An internal hide before a swap does none of that. It returns true when
     * nothing is in view.
     */
    fun hideBanner(userInitiated: Boolean): Boolean {
        if (userInitiated) shouldShow = false
        Logger.d("MultiMediation:", "bannerController: hideBanner, adUnitNameInView: $adUnitNameInView")
        if (adUnitNameInView.isNotEmpty()) {
            val status: Boolean = MultiMediationDecisionMaker.instance.hideBanner(adUnitNameInView)
            if (status) {
                if (userInitiated) {
                    decisionMaker.getBannerAdModel().incrementBannerHiddenCount()
                    decisionMaker.getBannerAdModel().setLastBannerHiddenTime()
                    AdmonMediation.instance.featureController.unifiedTrackingFeature.bannerHidden(decisionMaker.getAdUnitForAdUnitName(adUnitNameInView))
                }
                adUnitNameInView = ""
            }
            return status
        }
        return true
    }

    // intentionally empty
    fun setShouldShowFlutterBanner(showFlutterBanner: Boolean) {}

    /**
     * If the caching config loads, the ad model's auto refresh is turned off and this controller's
     * own timers drive refreshes. The ad model has to be initialized before any unit is.
     */
    suspend fun initialize() {
        if (isInitialized) return
        isInitialized = true
        Logger.d("MultiMediation:", "bannerController: controller initialize")
        val adUnitsToInit: List<String>
        if (bannerCaching.loadBannerCaching(this.variant)) {
            decisionMaker.getBannerAdModel().setAutoRefreshStatus(false)
        }
        Logger.d("MultiMediation:", "bannerController: initializing adModel")
        decisionMaker.getBannerAdModel().initialize()
        if (bannerCaching.bannerCachingEnabled) {
            adUnitsToInit = bannerCaching.adUnitsToInit
            val timeToInitialize = bannerCaching.timeToInitialize
            initializeAdUnits(adUnitsToInit, timeToInitialize)
        } else {
            // Without caching, only the default unit is initialized, with a fixed wait of 5
            // seconds.
            adUnitsToInit = mutableListOf(MultiMediationEligibility.instance.getDefaultAdUnitName(MediationConstants.AD_TYPE_BANNER))
            val timeToInitialize = 5
            initializeAdUnits(adUnitsToInit, timeToInitialize)
        }
    }

    fun onAdDisplayed(adUnitName: String) {
        Logger.d("MultiMediation:", "bannerController: onAdDisplayed received for $adUnitName")
    }

    /**
     * Retries with exponential backoff of 2^min(6, retryCount) seconds. For example, a retryCount
     * of 3 gives 8 s, and any count of 6 or more stays at 64 s.
     */
    fun onAdLoadFailed(adUnitName: String) {
        val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitName) ?: return
        val exponent = min(6, adUnit.retryCount)
        val delay = 2.0.pow(exponent.toDouble()).toLong()
        ExecutorUtil.scheduleTask({
            decisionMaker.getBannerAdModel().calculateCeilFloorAndLoad(adUnitName, "retry_request")
        }, delay * 1000)
    }

    /**
     * Loads that arrive before the game asks for a banner are ignored. With caching on, the loaded
     * unit is passed in so it can take part in the refresh-window rule.
     */
    fun onAdLoaded(adUnitName: String) {
        if (!shouldShow) {
            return
        }
        if (bannerCaching.bannerCachingEnabled) {
            checkAndShowBanner(decisionMaker.getAdUnitForAdUnitName(adUnitName))
        } else {
            showAnyAdAvailable(false)
        }
    }

    /**
     * Passing gameInitShow records the request time and enables showing. It returns true at once
     * if a banner is already in view.
     */
    fun showAnyAdAvailable(gameInitShow: Boolean): Boolean {
        if (gameInitShow) {
            MultiMediationDecisionMaker.instance.getBannerAdModel().setGameViewRequestTime()
            shouldShow = true
        }
        if (!shouldShow) {
            return false
        }
        if (adUnitNameInView.isNotEmpty()) {
            return true
        }
        if (bannerCaching.bannerCachingEnabled) {
            return checkAndShowBanner(null)
        }

        if(adUnitNameInView.isEmpty()) {
            val adUnitNames = sortedAdUnitNames
            if(adUnitNames.isEmpty())
                return false
            Logger.d("MultiMediation:", "bannerController: sending showCall: $adUnitNames")

            var showResult = false
            // Tries units in sortedAdUnitNames order and stops at the first show that succeeds. It
            // returns false only if every unit refused.
            for (adUnitName in adUnitNames) {
                showResult = MultiMediationDecisionMaker.instance.checkAndShowAd(adUnitName, 2)
                if (showResult) {
                    adUnitNameInView = adUnitName
                    AdmonMediation.instance.featureController.unifiedTrackingFeature.bannerShow(decisionMaker.getAdUnitForAdUnitName(adUnitNameInView))
                    break
                }
            }
            return showResult
        }
        return true
    }

    /**
     * Reads the experiment variant from the config. initialize() uses it when loading the caching
     * config, so this should run before initialize().
     */
    fun updateVariant() {
        bannerVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_multi_mediation_banner_psg")
        val variant = this.variant
        Logger.d("MultiMediation:", "bannerController: banner variant is: $variant")
    }
}
