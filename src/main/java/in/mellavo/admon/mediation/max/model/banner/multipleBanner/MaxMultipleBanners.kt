/*
 * Manages a pool of banner ad units on the Max platform that load side by side and take turns on
 * screen, preferring the loaded unit with the highest reported revenue. Requests come in through
 * load, show and the ad callbacks, pass through checkAndLoad and checkAndShowPlacement, and end in
 * showPlacement, which displays one unit and hides the rest. The ad unit state is held in maps on
 * the platform object, so every change is written back through updateNameToAdUnitMap. Timers drive
 * periodic reload and refresh, backoff retries after failed loads, and the step-by-step creation
 * of more ad views after initialize. Nearly every entry point returns false until initialize has
 * set isInitialized.
 */
package `in`.mellavo.admon.mediation.max.model.banner.multipleBanner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.AdModelInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import java.util.Locale

import kotlin.math.pow

/**
 * One instance serves all banner units of a controller. The platform object from maxController
 * owns the name-to-unit and id-to-name maps, and this class decides when each unit loads, shows
 * and hides.
 */
class MaxMultipleBanners(maxController: MaxController) : AdModelInterface {
    /**
     * Set by changePosition and never cleared here. After the first call, every later show
     * reapplies bannerPlacementAtTop.
     */
    private var shouldChangeBannerPosition = false
    /**
     * Only assigned in init.
     */
    private var placementScreen: String
    private var bannerPlacementAtTop = false
    /**
     * Caller intent to have a banner on screen. Set by checkAndShowPlacement and cleared by hide.
     * Loads and refresh timers read it to decide whether a fresh ad is shown or kept hidden.
     */
    private var shouldShow = false
    /**
     * Whether no banner is currently displayed. showPlacement sends the "show" tracking event only
     * when it is true, so that event fires once per hidden-to-visible transition.
     */
    private var isHidden = true
    /**
     * Name of the unit currently on screen, or "" when none. hideBanners skips the unit with this
     * name, so it must be set or cleared before hideBanners is called.
     */
    private var placementNameInView: String
    private var isInitialized = false
    private var _maxController: MaxController
    /**
     * Load requests made while the app was in the background, kept as (adUnitId, forceSetCeil). A
     * set drops repeated identical requests, and handleBannerLoadResume replays them.
     */
    private val bannerRequestsPaused = mutableSetOf<Pair<String?, Boolean>>()
    /**
     * Earliest time a scheduled refresh may swap the banner, in the same unit as
     * MediationUtil.currentTimestamp. A later show pushes it forward, so an older refresh timer
     * that fires early does nothing.
     */
    private var nextBannerAt = 0L
    /**
     * Time of the last recorded view. Together with refreshInterval it marks the window in which a
     * newly loaded ad may not replace the visible one.
     */
    private var bannerShownAt = 0L
    /**
     * Counts initializer passes since the last successful ad view creation. It sets the backoff
     * delay in scheduleBannerAdUnitInitializer and is reset to 0 on success.
     */
    private var initRetryCount = 0;
    /**
     * How many more ad views the initializer may create. It starts from maxBannerAdUnits, or -1
     * when the feature is absent, and is decremented per created view. Creation stops once it is
     * not positive.
     */
    private var totalAdUnitsAllowedInSession = 0;

    /**
     * Only records the request. It takes effect at the next showPlacement, or right away through
     * changeBannersPosition when show is called while a banner is already showing.
     */
    fun changePosition(bannerPlacementAtTop: Boolean) {
        shouldChangeBannerPosition = true
        this.bannerPlacementAtTop = bannerPlacementAtTop;
    }

    /**
     * Repositions every unit in the map, including hidden ones, so that whichever unit shows next
     * is already in place.
     */
    private fun changeBannersPosition() {
        nameToAdUnitMap.forEach { (_, adUnitBanner) ->
            if (adUnitBanner != null) {
                _maxController!!.maxPlatform!!.bannerChangePosition(
                    adUnitBanner,
                    bannerPlacementAtTop
                )
            }
        }
    }

    /**
     * The initializers below reset the same defaults already set on the fields. They are needed
     * for placementScreen and placementNameInView, which are declared without initial values.
     */
    init {
        _maxController = maxController;
        isHidden = true;
        placementNameInView = "";
        placementScreen = "";
    }

    /**
     * Starts one ad request and returns the platform's bannerLoad result. A blank adUnitId means
     * the first banner unit. forceSetCeil makes the price-ceiling branch win even when enough
     * units are loaded, which is how retries after a failed load ask for a ceiling.
     */
    private fun checkAndLoad(adUnitId: String?, forceSetCeil: Boolean): Boolean {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleBanners: checkAndLoad: adUnitId - $adUnitId" + " forceSetCeil - $forceSetCeil"
        )
        // Every public path depends on initialize having registered the first unit, so requests
        // before that are dropped and not queued.
        if (!isInitialized) return false
        if (!AdmonMediation.instance!!.mediation!!.onAppActivity) {
            Logger.d("Mediation: Max:", "MaxMultipleBanners: Pausing the request since app in background $adUnitId")
            // Backgrounded requests are parked, not sent. handleBannerLoadResume must be called
            // when the app returns, or these units stay unloaded.
            bannerRequestsPaused.add(
                Pair(
                    adUnitId,
                    forceSetCeil
                )
            )
            return false
        } else {
            Logger.d("Mediation: Max:", "MaxMultipleBanners: Calling to load banner $adUnitId")
        }
        // A blank id falls back to the first banner name. Otherwise the id is looked up through
        // the platform's id map and cast to AdUnitBanner. A missing unit logs and aborts with
        // false.
        var adUnit = (if (!MediationUtil.isValidString(
                adUnitId
            )
        ) getAdUnitForName(
            firstBannerName
        ) else getAdUnitForAdUnitId(adUnitId!!) as AdUnitBanner?) ?: run {
            Logger.e("Mediation: Max:", "MaxMultipleBanners: adUnit not present for multiple banner in load $adUnitId")
            return false
        }
        // loadScheduled is true while a reload timer from checkAndShowPlacement is pending.
        // Refusing here means a unit that was just shown is only reloaded when that timer fires
        // and clears the flag.
        if (adUnit!!.loadScheduled) {
            Logger.d("Mediation: Max:", "MaxMultipleBanners: Load is already scheduled $adUnitId")
            return false
        }
        // A unit that still holds an unshown ad, or waits for a request's callback, is not
        // requested again. showPlacement sets loaded to false when it consumes the ad, which
        // opens the unit for the next request.
        if (adUnit!!.loaded || adUnit!!.loadInProgress) {
            Logger.d("Mediation: Max:", "MaxMultipleBanners: Banner load already in progress")
            return false
        }
        // Request bookkeeping happens before the price and load calls, so the request count sent
        // in the "request" tracking event below already includes this request.
        adUnit!!.incRequestCount()
        adUnit!!.setRequestTimeStamp()
        adUnit!!.loadInProgress = true
        updateNameToAdUnitMap(adUnit!!.name, adUnit!!)
        var priceFloorSet = false
        var priceCeilingSet = false
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Load call for $adUnitId")
        // Chooses between a floor and a ceiling. When at least bannerThreshold units are loaded
        // and the call is not forced, only the floor is set; otherwise only the ceiling is set.
        // Example: threshold 2 with 2 units loaded gives a floor, 1 loaded gives a ceiling, and a
        // forced retry always gives a ceiling. Missing values are "" and set nothing.
        val priceCeilingBanner = _maxController!!.maxFeatureControllerInstance.priceCeilingBannerFeature
        if (priceCeilingBanner != null && priceCeilingBanner.isFeatureEnabled) {
            var cpmCeilToSet: String = _maxController!!.maxFeatureControllerInstance.priceCeilingBannerFeature?.cpmCeilToSet ?: ""
            var cpmFloorToSet: String = _maxController!!.maxFeatureControllerInstance.priceCeilingBannerFeature?.cpmFloorToSet ?: ""
            var numberOfAdUnitsLoaded = numberOfAdUnitsLoaded
            // A missing multiple-banner feature gives a threshold of 0. Every non-forced request
            // then takes the floor branch.
            var bannerThreshold =
                _maxController!!.maxFeatureControllerInstance!!.multipleBannerFeature?.bannerThreshold ?: 0
            if (numberOfAdUnitsLoaded >= bannerThreshold && !forceSetCeil) {
                if (MediationUtil.isValidString(cpmFloorToSet)) {
                    setDynamicBidForAdView(adUnit!!, "", cpmFloorToSet)
                    priceFloorSet = true
                }
            } else {
                if (MediationUtil.isValidString(cpmCeilToSet)) {
                    setDynamicBidForAdView(adUnit!!, cpmCeilToSet, "")
                    priceCeilingSet = true
                }
            }
            if (AdmonMediation.instance.isAutomationRunning()) {
                Logger.d(
                    "Mediation: Max:",
                    "MaxMultipleBanners: Call to set price data ${adUnit!!.name}: $numberOfAdUnitsLoaded $bannerThreshold $forceSetCeil $cpmFloorToSet@$priceFloorSet $cpmCeilToSet@$priceCeilingSet"
                )
            }
        }
        val multipleBannerFeature = _maxController!!.maxFeatureControllerInstance!!.multipleBannerFeature
        // The "pcf_set" event goes out only when a floor or ceiling was actually applied above and
        // the multiple-banner feature's sampling passes. It reports the loaded and initialised
        // counts, the unit's recorded ceil and floor, and the revenues of all loaded units.
        if (multipleBannerFeature != null && multipleBannerFeature.shouldFireTrackingForFeature() && (priceFloorSet || priceCeilingSet)) {
            val keyValueFeature =
                "${numberOfAdUnitsLoaded}@${numberOfAdUnitsInitialised}"
            val keyValueCPM = "${adUnit!!.cpmCeil}@${adUnit!!.cpmFloor}"
            val keyValueBids = getCPMDataForAllAdUnits()
            val keyValueFlags = "${adUnit!!.adUnitId}@${adUnit!!.name}"
            AdmonMediation.instance.mediation!!.run {
                trackAd(
                    "banner", "pcf_set", keyValueFeature, keyValueCPM, keyValueBids, keyValueFlags)
            }
        }
        // Runs before the request so networks receive the current uid tokens with this load.
        AdmonMediation.instance.featureController!!.uidIntegration?.setUidTokenToNetworks()
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Request banner placement")

        val isBannerEligible = _maxController!!.maxAmazon!!.isBannerEligible
        // The third argument is passed as true here, as in the other platform calls of this class.
        var bannerLoad = _maxController!!.maxPlatform!!.bannerLoad(adUnit!!, isBannerEligible,true)
        // A refused request clears the in-progress flag so a later load can ask again.
        if (!bannerLoad) {
            adUnit!!.loadInProgress = false
            updateNameToAdUnitMap(adUnit!!.name, adUnit!!)
        }
        // Units that load while nothing should be visible are hidden straight after the request,
        // so an ad arriving in the background does not appear on screen.
        if (!shouldShow) {
            _maxController!!.maxPlatform!!.bannerHide(adUnit!!)
        }
        // Request tracking is sampled by bannerRequestTrackingFraction and carries the ceil and
        // floor currently stored on the unit, plus the loaded and initialised counts.
        if (AdmonMediation.instance.featureController.bannerRequestTrackingFraction!!.shouldFireTracking()
        ) {
            val keyValueFeatureStatus =
                "${adUnit!!.cpmCeil}@${adUnit!!.cpmFloor}@${numberOfAdUnitsLoaded}@${numberOfAdUnitsInitialised}"
            val keyValueFlags = "${adUnit!!.adUnitId}@${adUnit!!.name}"
            val screen = AdmonMediation.instance.applicationData.screen

            AdmonMediation.instance.mediation!!.run {
                trackAd("banner", "request", screen, adUnit!!.requestCount.toString(), keyValueFeatureStatus, keyValueFlags)
            }
        }
        return bannerLoad
    }

    /**
     * A null argument means a show requested by a caller. A non-null argument comes from
     * onAdLoaded or from the refresh timer and names the unit that triggered the call. The result
     * is true when a banner was displayed, or when one was already showing for a caller request.
     */
    private fun checkAndShowPlacement(adUnitToShow: AdUnitBanner?): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: checkAndShowPlacement: adUnitToShow - $adUnitToShow")
        if (!isInitialized) return false
        // Like loading, showing is refused while the app is in the background.
        if (!AdmonMediation.instance!!.mediation!!.onAppActivity) return false
        // A repeat show from the caller while a banner is already wanted does not swap ads. Swaps
        // only happen through load and refresh callbacks.
        if (adUnitToShow == null && shouldShow) {
            // Already showing: only apply a pending position change
            if (shouldChangeBannerPosition && MediationUtil.isValidString(placementNameInView)) changeBannersPosition()
            return true
        }
        shouldShow = true
        Logger.d("Mediation: Max:", "MaxMultipleBanners: show: $adUnitToShow")
        // The preferred unit is the loaded one with the highest revenue. When none qualifies, the
        // id is "" and the first banner unit is used instead.
        val adUnitIdWithBestLoadedCpm = adUnitIdWithBestLoadedCpm
        val placementNameInView = placementNameInView
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleBanners: show: $adUnitToShow $adUnitIdWithBestLoadedCpm $placementNameInView"
        )
        var adUnitToShownow = (if (!MediationUtil.isValidString(adUnitIdWithBestLoadedCpm)) getAdUnitForName(
            firstBannerName
        ) else getAdUnitForAdUnitId(adUnitIdWithBestLoadedCpm) as AdUnitBanner?)
            ?: return false
        // Timestamps and refreshInterval are added directly, so they share a unit. The timers
        // multiply the interval by 1000 to get milliseconds.
        var presentTimeStamp = MediationUtil.currentTimestamp
        if (MediationUtil.isValidString(placementNameInView)) {
            // Inside the refresh window, a callback for some other unit is ignored, so a fresh
            // load does not replace the visible banner early. Example: shown at 1000 with a
            // refresh interval of 30, a load at 1020 for another unit returns false, while a load
            // at 1031 goes to the else branch and swaps.
            if (adUnitToShow != null && presentTimeStamp < bannerShownAt + refreshInterval) {
                if (placementNameInView != adUnitToShow.name) return false
                // Within the window, only the unit already in view is shown again, and its
                // showScheduled is cleared so that a new refresh timer is armed below.
                adUnitToShownow = getAdUnitForName(placementNameInView) ?: return false
                adUnitToShownow.showScheduled = false
                updateNameToAdUnitMap(adUnitToShownow.name, adUnitToShownow)
            } else {
                val toHide = getAdUnitForName(placementNameInView)
                // The visible unit is hidden only when some unit has a loaded ad to replace it.
                // With nothing loaded, the old banner stays up.
                if (toHide != null && numberOfAdUnitsLoaded > 0) {
                    _maxController!!.maxPlatform!!.bannerHide(toHide!!)
                    val confirmedClickFeature = _maxController!!.maxFeatureControllerInstance.confirmedClickFeature
                    if (confirmedClickFeature != null && confirmedClickFeature.isFeatureEnabled) {
                        _maxController!!.maxPlatform!!.bannerHideOverlay()
                    }
                }
            }
            // View tracking reports the screen, the reload interval, the unit's times since load
            // and view, its view count and the network that filled it.
            val keyValueScreen = "${AdmonMediation.instance.applicationData.screen}@${reloadInterval}@${adUnitToShownow!!.requestCount}"
            val keyValueTimes = "${adUnitToShownow!!.adTimeSinceLoad}@${adUnitToShownow.adTimeSinceView}@${adUnitToShownow.viewCount}"
            val keyValueFlags = "${adUnitToShownow!!.adUnitId}@${adUnitToShownow.name}"

            AdmonMediation.instance.mediation!!.run {
                trackAd("banner", "view", keyValueScreen, keyValueTimes, adUnitToShownow!!.loadedNetwork, keyValueFlags)
            }
            // bannerShownAt is recorded before showPlacement runs, so it moves even when
            // showPlacement returns false.
            bannerShownAt = presentTimeStamp
        } else {
            if (!shouldShow) return false
            bannerShownAt = presentTimeStamp
        }
        val adUnitId = adUnitToShownow.adUnitId
        // If the chosen unit is still loading or not loaded, showPlacement fails or starts a load.
        // No timers are set in that case, and the next onAdLoaded retries the show.
        if (!showPlacement(adUnitId)) return false
        val adUnit = adUnitToShownow
        // This is for reloading
        if (adUnit.loadScheduled == false) {
            // Reload timer. After reloadInterval seconds it clears loadScheduled and requests a
            // new ad for the shown unit. Until then checkAndLoad refuses this unit. An interval of
            // 0 schedules the reload with no delay.
            adUnit.loadScheduled = true
            updateNameToAdUnitMap(adUnit.name, adUnit)
            val millis = reloadInterval.toLong() * 1000
            ExecutorUtil.scheduleTask(
                runnable = {
                    adUnit!!.loadScheduled = false
                    updateNameToAdUnitMap(adUnit!!.name, adUnit!!)
                    Logger.d(
                        "Mediation: Max:",
                        "MaxMultipleBanners: Reload time elapsed for " + adUnit!!.name + ": " + millis / 1000
                    )
                    checkAndLoad(adUnit!!.adUnitId, false)
                },
                delayMillis = millis,
                onError = { e -> Logger.e("Mediation: Max:", "Could not schedule banner load", e) }
            );
        }
        // This is for refreshing
        if (adUnit!!.showScheduled == false) {
            // Refresh timer. After refreshInterval seconds it clears showScheduled and, if the
            // deadline has passed and a banner is still wanted, runs a show for this unit. That
            // show then picks the best loaded unit.
            adUnit!!.showScheduled = true
            updateNameToAdUnitMap(adUnit.name, adUnit)
            // nextBannerAt is shared by all units. Each new refresh timer moves it, so only the
            // latest timer can trigger a swap.
            nextBannerAt = bannerShownAt + refreshInterval
            val millis = refreshInterval.toLong() * 1000
            ExecutorUtil.scheduleTask(
                runnable = {
                    adUnit!!.showScheduled = false
                    updateNameToAdUnitMap(adUnit!!.name, adUnit!!)
                    if (nextBannerAt <= MediationUtil.currentTimestamp && shouldShow) {
                        // The timer passes a non-null unit, so this call runs the full selection
                        // path and does not take the early return used for caller shows.
                        Logger.d(
                            "Mediation: Max:",
                            "MaxMultipleBanners: Refresh time elapsed for " + adUnit!!.name + ": " + millis / 1000
                        )
                        checkAndShowPlacement(adUnit!!)
                    }
                },
                delayMillis = millis,
                onError = { e -> Logger.e("Mediation: Max:", "Could not schedule banner show", e) }
            );
        }
        return true
    }

    /**
     * Returns a new unit only when the name contains "banner" and the id is a valid string. All
     * other input gives null.
     */
    private fun createBannerAdUnit(name: String?, adUnitId: String?): AdUnitBanner? {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: createBannerAdUnit: name - $name adUnitId - $adUnitId")
        if (!MediationUtil.isValidString(name)) return null
        if (name!!.contains("BANNER".lowercase(Locale.ROOT))) {
            if (!MediationUtil.isValidString(adUnitId)) return null
            // The numeric constructor arguments are passed as they stand. The unit type is
            // "banner".
            return AdUnitBanner(
                name,
                2,
                2,
                adUnitId as String,
                "banner",
                1
            )
        } else {
            return null
        }
    }

    /**
     * "banner_0", the same name updateAdUnit builds for index 0 when the placement name lowercases
     * to "banner". Blank ids and placements fall back to this unit.
     */
    private val firstBannerName: String
        private get() = "BANNER".lowercase(Locale.ROOT) + "_0"

    /**
     * The overlay flag follows the confirmed-click feature at creation time, so a view created
     * before that feature is enabled does not get an overlay.
     */
    private fun createBannerAdView(adUnit: AdUnitBanner?) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: createBannerAdView: adUnit - $adUnit")
        if (adUnit == null) return
        val confirmedClickFeature = _maxController!!.maxFeatureControllerInstance.confirmedClickFeature
        val useOverlay =
            confirmedClickFeature != null && confirmedClickFeature.isFeatureEnabled
        _maxController!!.maxPlatform!!.bannerCreateAdView(adUnit, useOverlay)
    }

    /**
     * Seconds between banner swaps. It comes from the multiple-banner feature, 0 when absent. When
     * limited ad-type init is enabled, in phase 2 or later, and has a positive bannerRefreshRate,
     * that rate wins. Example: feature 30, phase 2 with rate 45, gives 45; phase 1 gives 30.
     */
    private val refreshInterval: Int
        get() {
            val multipleBannerFeature = _maxController!!.maxFeatureControllerInstance!!.multipleBannerFeature
            var refreshTimeOnRefreshAd = multipleBannerFeature?.refreshInterval ?: 0
            val limitedAdTypesInitEnabled =
                AdmonMediation.instance.featureController.limitedAdTypesInit?.isFeatureEnabled == true
            val currentPhase =
                AdmonMediation.instance.featureController.limitedAdTypesInit?.currentPhase
            val refreshRateAfterPhase2 =
                AdmonMediation.instance.featureController.limitedAdTypesInit?.bannerRefreshRate
            if (limitedAdTypesInitEnabled && currentPhase != null && refreshRateAfterPhase2 != null) {
                if (currentPhase >= 2 && refreshRateAfterPhase2 > 0) {
                    return refreshRateAfterPhase2
                }
            }
            return refreshTimeOnRefreshAd
        }

    /**
     * Seconds before a shown unit is reloaded. It uses the same override rule as refreshInterval,
     * so in phase 2 or later both intervals equal bannerRefreshRate.
     */
    private val reloadInterval: Int
        get() {
            val multipleBannerFeature = _maxController!!.maxFeatureControllerInstance!!.multipleBannerFeature
            var refreshTimeOnLoadFailed = multipleBannerFeature?.reloadInterval ?: 0
            val limitedAdTypesInitEnabled =
                AdmonMediation.instance.featureController.limitedAdTypesInit?.isFeatureEnabled == true
            val currentPhase =
                AdmonMediation.instance.featureController.limitedAdTypesInit?.currentPhase
            val refreshRateAfterPhase2 =
                AdmonMediation.instance.featureController.limitedAdTypesInit?.bannerRefreshRate
            if (limitedAdTypesInitEnabled && currentPhase != null && refreshRateAfterPhase2 != null) {
                if (currentPhase >= 2 && refreshRateAfterPhase2 > 0) {
                    return refreshRateAfterPhase2
                }
            }
            return refreshTimeOnLoadFailed
        }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return _maxController!!.maxPlatform!!.getBannerNameForAdUnitId(adUnitId)
    }

    /**
     * Clears the show intent first, so loads that finish later stay hidden and refresh timers do
     * nothing. Returns true even when nothing was on screen.
     */
    override fun hide(): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: hide")
        if (!isInitialized) return false
        shouldShow = false
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleBanners: Coming here to hide banner ad $placementNameInView"
        )
        if (!MediationUtil.isValidString(placementNameInView)) {
            return true
        }
        // A name in view with no matching unit returns false and leaves placementNameInView and
        // the hidden flags unchanged.
        val hideInstanceAdUnit = getAdUnitForName(placementNameInView) ?: run {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleBanners: adUnit not present for banner in hide $placementNameInView"
            )
            return false
        }
        // Clearing the name before hideBanners makes it hide every unit, the visible one included,
        // since hideBanners skips only the unit named here.
        placementNameInView = ""
        hideBanners()
        // set the flag that currently the ad is hidden
        isHidden = true
        val confirmedClickFeature = _maxController!!.maxFeatureControllerInstance.confirmedClickFeature
        if (confirmedClickFeature != null && confirmedClickFeature.isFeatureEnabled) {
            _maxController!!.maxPlatform!!.bannerHideOverlay()
        }
        // Hidden tracking carries only the id of the unit that was on screen.
        AdmonMediation.instance.mediation!!.trackAd(
            "banner",
            "hidden",
            "",
            "",
            "",
            hideInstanceAdUnit.adUnitId
        )
        return true
    }

    private fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        _maxController!!.maxPlatform!!.updateBannerAdUnitIdToNameMap(adUnitId, name)
    }

    /**
     * True only when the named unit holds an ad that has not been shown yet. A shown ad counts as
     * unavailable until it is reloaded.
     */
    override fun isAvailable(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: isAvailable: placement - $placementName")
        if (!isInitialized) return false
        val adUnit = getAdUnitForName(placementName) ?: run {
            Logger.e("Mediation: Max:", "MaxMultipleBanners: adUnit not present for banner in isAvailable")
            return false
        }
        return adUnit.loaded
    }

    /**
     * Registers the unit in both platform maps if it is new. With createView it also builds the ad
     * view, starts its first load and, 30 seconds later, runs the initializer that may add the
     * next unit's view. Without createView the unit is only registered and stays without a view.
     */
    private fun initialiseAdUnit(name: String, adUnitId: String, createView: Boolean) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: initialiseAdUnit: bannerName - $name bannerAdUnitId - $adUnitId view - $createView")
        var adUnit = getAdUnitForName(name)
        if (adUnit == null) {
            // A name without "banner" or an invalid id leaves nothing registered.
            adUnit = createBannerAdUnit(name, adUnitId) ?: run {
                Logger.w(
                    "Mediation: Max:",
                    "MaxMultipleBanners: Banner could not assign ad unit Id"
                )
                return
            }
            updateNameToAdUnitMap(name, adUnit)
            updateAdUnitIdToNameMap(adUnitId, name)
        }
        Logger.d("Mediation: Max:","MaxMultipleBanners: init logic: initialiseAdUnit adUnit - ${adUnit.JSONObject} createView - $createView")
        // updateAdUnit passes false, so only initialize and the initializer build views. That
        // keeps view creation on the paced chain.
        if (createView) {
            createBannerAdView(adUnit)
            // The load goes through checkAndLoad with the id passed in. When the unit already
            // existed, that id may differ from the unit's stored adUnitId.
            checkAndLoad(adUnitId, false)
            Logger.d(
                "Mediation: Max:",
                "MaxMultipleBanners: init logic: scheduleBannerAdUnitInitializer"
            )
            // Each unit that gets a view arms the next initializer pass. This keeps the chain
            // going until the budget or the supply of units without views runs out.
            ExecutorUtil.scheduleTask(
                runnable = {
                    scheduleBannerAdUnitInitializer()
                },
                delayMillis = 30000L,
                onError = { e -> Logger.e("Mediation: Max:", "Could not schedule initialization", e) }
            )
        }
    }

    /**
     * Must run before any load or show. It reads the view budget, ensures the first banner unit
     * exists, marks the class initialized and builds the first view, then reports "ad_unit_init"
     * success.
     */
    override fun initialize() {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: initialize")
        totalAdUnitsAllowedInSession =
            _maxController?.maxFeatureControllerInstance?.multipleBannerFeature?.maxBannerAdUnits ?: -1
        var adUnit = getAdUnitForName(firstBannerName)
        // If banner_0 was not registered earlier, createBannerAdUnit below receives a null id and
        // returns null, so initialize returns without setting isInitialized.
        if (adUnit == null) {
            Logger.w("Mediation: Max:", "MaxMultipleBanners: adUnit not created till initialize");
            // Create another ad unit on the fly
            adUnit = createBannerAdUnit(firstBannerName, null) ?: run {
                Logger.w(
                    "Mediation: Max:",
                    "MaxMultipleBanners: Banner initialization skipped"
                )
                return
            }
            updateNameToAdUnitMap(adUnit!!.name, adUnit!!)
            updateAdUnitIdToNameMap(adUnit!!.adUnitId, adUnit!!.name)
        }
        MediationHealth.checkInitialization("BANNER")
        // The flag is set before initialiseAdUnit because the load it triggers returns false while
        // isInitialized is false.
        isInitialized = true

        initialiseAdUnit(adUnit!!.name, adUnit!!.adUnitId, true)

        val keyValueFeature =
            "${_maxController!!.maxFeatureControllerInstance!!.multipleBannerFeature?.maxBannerAdUnits ?: 0}@${numberOfAdUnitsInitialised}"
        // initRetryCount is 0 at this point, and the delay field is 0 because the first view is
        // created right away.
        val keyValueScreen = "${initRetryCount}@0@${DeviceUtil.INSTANCE.getAvailableMemory()}"
        val keyValueFlags = "${adUnit!!.adUnitId}@${adUnit!!.name}"

        AdmonMediation.instance.mediation!!.run {
            trackAd("banner", "ad_unit_init", keyValueFeature, "success", keyValueScreen, keyValueFlags);
        }
    }

    /**
     * Creates at most one more ad view per pass, for a registered unit that has no view yet. It
     * needs the multiple-banner feature enabled and a positive budget. When the budget or the
     * units run out, it reports "completed". When the feature is disabled, it does nothing.
     */
    private fun scheduleBannerAdUnitInitializer() {
        val multipleBannerFeature = _maxController!!.maxFeatureControllerInstance!!.multipleBannerFeature
        if (multipleBannerFeature != null && multipleBannerFeature.isFeatureEnabled) {
            Logger.d(
                "Mediation: Max:",
                "MaxMultipleBanners: scheduleBannerAdUnitInitializer"
            )
            // Supplied in secs but we need in ms
            val initRetryCountLong = initRetryCount.toLong();
            // Backoff in milliseconds from the retry count. 0 gives no delay, 1 gives 10 s, 2
            // gives 20 s, 3 gives 40 s, 4 gives 80 s, and from 5 on it is capped at 160 s.
            val adUnitDelay = if (initRetryCountLong == 0L) 0L else ((Math.min(
                160.0,
                10 * 2.0.pow((initRetryCountLong - 1).toDouble())
            )) * 1000).toLong()
            Logger.d("Mediation: Max:","MaxMultipleBanners: init logic: maxBannerAdUnitsAllowed: $totalAdUnitsAllowedInSession delayMillis: $adUnitDelay")

            // The unit without a view is fixed when the pass is scheduled. The delayed task
            // initialises that same unit even if others were added meanwhile.
            var nullAdUnit = adUnitWithNullAdView
            var multipleBannerFeature = _maxController!!.maxFeatureControllerInstance!!.multipleBannerFeature
            var keyValueFeature =
                "${multipleBannerFeature?.maxBannerAdUnits ?: 0}@${numberOfAdUnitsInitialised}"
            if (totalAdUnitsAllowedInSession > 0 && nullAdUnit != null
            ) {
                // The count is raised before scheduling, so the tracking inside the task shows
                // this attempt's number. A failed memory check then reschedules with the next,
                // longer delay.
                initRetryCount += 1
                ExecutorUtil.scheduleTask(
                    runnable = {
                        var availableMemory = DeviceUtil.INSTANCE.getAvailableMemory();
                        var minMemoryAvailable = _maxController!!.maxFeatureControllerInstance!!.multipleBannerFeature?.minMemoryAvailable ?: 0
                        var keyValueScreen = "${initRetryCount}@${adUnitDelay}@${availableMemory}"
                        var keyValueFlags = "${nullAdUnit!!.adUnitId}@${nullAdUnit!!.name}"

                        Logger.d("Mediation: Max:","MaxMultipleBanners: init logic: availableMemory: $availableMemory $minMemoryAvailable")
                        if (minMemoryAvailable != -1L && availableMemory <= minMemoryAvailable) {
                            // When minMemoryAvailable is not -1 and free memory is at or below it,
                            // the view is not created. The failure is tracked and the pass retried
                            // with more backoff. A missing feature gives a minimum of 0, which
                            // only blocks when the reported memory is 0 or less.
                            AdmonMediation.instance.mediation!!.run {
                                trackAd(
                                    "banner",
                                    "ad_unit_init",
                                    keyValueFeature,
                                    "failed",
                                    keyValueScreen,
                                    keyValueFlags
                                )
                            }
                            scheduleBannerAdUnitInitializer()
                        } else {
                            Logger.d(
                                "Mediation: Max:",
                                "MaxMultipleBanners: init logic"
                            )
                            // This call builds the view, starts its load and arms the next pass 30
                            // seconds later, so a success continues the chain without calling this
                            // method directly.
                            initialiseAdUnit(nullAdUnit!!.name, nullAdUnit!!.adUnitId, true)
                            AdmonMediation.instance.mediation!!.run {
                                trackAd(
                                    "banner",
                                    "ad_unit_init",
                                    keyValueFeature,
                                    "success",
                                    keyValueScreen,
                                    keyValueFlags
                                )
                            }
                            // One unit of the budget is used per created view, and the backoff
                            // resets so the next unit starts without delay.
                            totalAdUnitsAllowedInSession -= 1;
                            initRetryCount = 0;
                        }
                    },
                    delayMillis = adUnitDelay,
                    onError = { e -> Logger.e("Mediation: Max:", "Could not schedule initialization", e) }
                );
            } else{
                Logger.d("Mediation: Max:","MaxMultipleBanners: init logic: init completed for all adUnits")
                AdmonMediation.instance.mediation!!.run {
                    trackAd("banner", "ad_unit_init", keyValueFeature, "completed", "", "")
                }
            }
        }
    }

    /**
     * Loads the named unit, or the first banner unit when the name is blank. Returns false when
     * the class is not initialized or the unit is unknown, and otherwise returns checkAndLoad's
     * result.
     */
    override fun load(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: load")
        if (!isInitialized) {
            return false
        }

        val adUnit = getAdUnitForName(
            if (!MediationUtil.isValidString(placementName)) firstBannerName else placementName
        ) ?: return false

        // The custom adapter controller is told about the load before the request is made.
        ExternalCustomAdapterController.instance.processLoadAdEvent(adUnit.adUnitId, MediationConstants.AD_TYPE_BANNER);
        return checkAndLoad(adUnit.adUnitId, false)
    }

    /**
     * Does nothing. Reloads come from the timer in checkAndShowPlacement and from the retry after
     * a failed load.
     */
    override fun reload(placementName: String) {}

    /**
     * The placement name is only logged. Passing null marks this as a caller show, which picks the
     * best loaded unit.
     */
    override fun show(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: show: placement - $placementName")
        return checkAndShowPlacement(null)
    }

    /**
     * Maps each id to the name placement_i, in list order. Units that already exist get the new id
     * and an immediate load. New ones are only registered and wait for the initializer to build
     * their views.
     */
    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: updateAdUnit $adUnitIds")
        // The health check sees the input before it is validated, including blank or empty values.
        MediationHealth.checkAdUnitsComputed(placementName, adUnitIds)
        if (!MediationUtil.isValidString(placementName) || !MediationUtil.isValidList(adUnitIds)) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleBanners: parameter name not valid for multiple banner in updateAdUnit"
            )
            return
        }
        for (i in adUnitIds.indices) {
            // Example: placement "BANNER" with ids [a, b] gives banner_0 → a and banner_1 → b, and
            // banner_0 is the unit used for blank names.
            val bannerName = placementName.lowercase(Locale.ROOT) + "_" + i
            val adUnitId = adUnitIds[i]
            var adUnit = getAdUnitForName(bannerName)
            if (adUnit != null) {
                // Both maps are rewritten with the new id, so lookups and callbacks by the new id
                // resolve to this unit.
                adUnit.adUnitId = adUnitId
                updateNameToAdUnitMap(bannerName, adUnit)
                updateAdUnitIdToNameMap(adUnitId, bannerName)
                checkAndLoad(adUnit.adUnitId, false)
            } else {
                initialiseAdUnit(bannerName, adUnitId, false)
            }
        }
    }

    private fun getAdUnitForName(bannerName: String): AdUnitBanner? {
        return _maxController!!.maxPlatform!!.getBannerAdUnitForName(bannerName)
    }

    /**
     * Returns the general AdUnit type. Callers cast it to AdUnitBanner.
     */
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return _maxController!!.maxPlatform!!.getBannerAdUnitForAdUnitId(adUnitId)
    }

    /**
     * Writes a unit back into the platform's name map. This class calls it after each change to a
     * unit's flags or counters.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitBanner?) {
        _maxController!!.maxPlatform!!.updateBannerNameToAdUnitMap(name, adUnit)
    }

    /**
     * The click, collapse, display-failure and expand callbacks only log and forward a "BANNER"
     * event to the decision maker. They do not change unit state.
     */
    fun onAdClicked(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Banner clicked " + ad.adUnitId)
        AdmonMediation.instance.mediation!!.singleMediationDecisionMaker!!.onAdClicked("BANNER")
    }

    fun onAdCollapsed(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Banner collapsed " + ad.adUnitId)
        AdmonMediation.instance.mediation!!.singleMediationDecisionMaker!!.onAdCollapsed("BANNER")
    }

    fun onAdDisplayFailed(ad: MaxAdInfo, error: String) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Banner view failed " + ad.adUnitId)
        AdmonMediation.instance.mediation!!.singleMediationDecisionMaker!!.onAdDisplayFailed(
            "BANNER",
            error
        )
    }

    fun onAdExpanded(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Banner expanded " + ad.adUnitId)
        AdmonMediation.instance.mediation!!.singleMediationDecisionMaker!!.onAdExpanded("BANNER")
    }

    /**
     * Clears the unit's load state and revenue so it leaves the best-revenue and loaded counts,
     * then retries with backoff. An unknown id is logged and dropped.
     */
    fun onAdLoadFailed(adUnitId: String, error: String) {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Banner load failed $adUnitId - $error")
        val adUnit =
            getAdUnitForAdUnitId(adUnitId) as AdUnitBanner? ?: run {
                Logger.e("Mediation: Max:", "MaxMultipleBanners: adUnit not present for banner in onAdLoadFailed $adUnitId")
                return
            }
        adUnit.loadInProgress = false
        adUnit.loaded = false
        adUnit.revenue = 0.0;
        // The retry count rises before the delay is computed, so the first failure already waits 2
        // seconds.
        adUnit.incRetryCount()
        updateNameToAdUnitMap(adUnit.name, adUnit)
        // Retry with exponential backoff, capped at 2^6 seconds
        val adUnitDelay = (2.0.pow(
            Math.min(
                6.0,
                adUnit.retryCount.toDouble()
            )
        ) * 1000).toLong()
        // Example delays: 1 failure waits 2 s, 3 failures wait 8 s, 6 or more wait 64 s. The retry
        // is forced to take the price-ceiling branch. It is still refused if a reload timer is
        // pending or the app is backgrounded, in which case it is queued.
        ExecutorUtil.scheduleTask(
            runnable = { checkAndLoad(adUnitId, true) },
            delayMillis = adUnitDelay,
            onError = { e -> Logger.e("Mediation: Max:", "Could not schedule retrying load", e) }
        )
    }

    /**
     * Records the winning network and revenue, marks the unit loaded, and shows it at once if a
     * banner is wanted. An unknown id is logged and ignored.
     */
    fun onAdLoaded(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleBanners: Banner loaded: id " + ad.adUnitId + ", network " + ad.networkName + " revenue " + MediationUtil.formatStringDouble(
                ad.revenue,
                "%.6f"
            )
        )
        val adUnit =
            getAdUnitForAdUnitId(ad.adUnitId) as AdUnitBanner? ?: run {
                Logger.e("Mediation: Max:", "MaxMultipleBanners: adUnit not present for banner in onAdLoaded ${ad.adUnitId}")
                return
            }
        if (AdmonMediation.instance.isAutomationRunning()) {
            Logger.d(
                "Mediation: Max:",
                "MaxMultipleBanners: Banner loaded: id " + adUnit.adUnitId + ", network " + adUnit.loadedNetwork + " revenue " + MediationUtil.formatStringDouble(
                    adUnit.revenue,
                    "%.6f"
                )
            )
        }
        // Tracking is built before the unit is updated, so counts exclude this unit and the load
        // timing reflects the previous load timestamp.
        var keyValue1 =
                "${AdmonMediation.instance.applicationData.screen}@${numberOfAdUnitsLoaded}@${numberOfAdUnitsInitialised}"
        var keyValue2 =
            "${adUnit.adTimeSinceRequest}@${adUnit.adTimeSinceLoad}@${adUnit.requestCount}"
        // Revenue is reported multiplied by 1000 with six decimals.
        var keyValue3 =
            "${ad.networkName}@${MediationUtil.formatStringDouble(ad!!.revenue * 1000, "%.6f")}"
        var keyValue4 = "${adUnit.adUnitId}@${adUnit.name}"

        AdmonMediation.instance.mediation!!.run {
            trackAd("banner", "load", keyValue1, keyValue2, keyValue3, keyValue4)
        }
        // Stored revenue drives the choice of which loaded unit is shown next.
        adUnit.revenue = ad.revenue
        adUnit.loadedNetwork = ad.networkName
        adUnit.networkPlacement = ad.networkPlacement
        var adReviewCreativeId = ad.adReviewCreativeId
        adUnit.creativeId = adReviewCreativeId ?: ""
        adUnit.loadInProgress = false
        adUnit.loaded = true
        // A success resets the failure backoff for this unit, so its next failure waits 2 seconds
        // again.
        adUnit.resetRetryCount()
        updateNameToAdUnitMap(adUnit.name, adUnit)
        // If we do need to show the ad now, then call checkAndShow()
        if (shouldShow) {
            // The show may consume this ad right away. It then sets loaded back to false before
            // this method returns.
            checkAndShowPlacement(adUnit)
        }
        // The load timestamp is set after any show attempt, and the unit is written back again
        // afterwards.
        adUnit.setLoadTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
        AdmonMediation.instance.mediation!!.singleMediationDecisionMaker!!.onAdLoaded("BANNER")
    }

    /**
     * Records the price ceiling configured when revenue is paid, or "" when the feature is absent.
     * Whether the feature is enabled is not checked.
     */
    fun onAdRevenuePaid(ad: MaxAdInfo) {
        val adUnit =
            getAdUnitForAdUnitId(ad.adUnitId) as AdUnitBanner? ?: run {
                Logger.e("Mediation: Max:", "MaxMultipleBanners: adUnit not present for banner in onAdRevenuePaid")
                return
            }
        var priceCeilingBannerFeature = _maxController!!.maxFeatureControllerInstance.priceCeilingBannerFeature
        var ceilCPM = priceCeilingBannerFeature?.cpmCeilToSet ?: ""

        adUnit.cpmCeilPostImpression = ceilCPM
    }

    /**
     * Counts units holding an ad that has not been shown. Shown units drop out because
     * showPlacement clears loaded.
     */
    private val numberOfAdUnitsLoaded: Int
        get() {
            var numberOfCactusAdUnitsLoaded = 0
            for ((_, value) in nameToAdUnitMap) {
                if (value != null && value.loaded) {
                    numberOfCactusAdUnitsLoaded++
                }
            }
            return numberOfCactusAdUnitsLoaded
        }
    /**
     * Returns the id of the loaded unit with the highest revenue, or "" when none is loaded.
     * Example: revenues 0.0012 and 0.0009 pick the first unit.
     */
    private val adUnitIdWithBestLoadedCpm: String
        get() {
            var bestRevenue = 0.0
            var bestAdUnitId: String = ""
            for ((_, value) in nameToAdUnitMap) {
                if (value != null && value.loaded) {
                    // Strict comparison keeps the first unit reached on ties. HashMap iteration
                    // order decides which one that is.
                    if (bestAdUnitId == "" || bestRevenue < value.revenue) {
                        bestRevenue = value.revenue
                        bestAdUnitId = value.adUnitId
                    }
                    Logger.d(
                        "Mediation: Max:",
                        "MaxMultipleBanners: getAdUnitIdWithBestLoadedCpm: " + value.name+ " " + value.revenue
                    )
                }
            }
            return bestAdUnitId
        }
    private fun getCPMDataForAllAdUnits(): String {
        var strBuilder = StringBuilder()
        for ((_, value) in nameToAdUnitMap) {
            if (value != null && value.loaded) {
                strBuilder.append(value.revenue)
                strBuilder.append("@")
            }
        }
        // Drops the trailing separator left by the loop.
        return if (strBuilder.length > 0) strBuilder.substring(0, strBuilder.length - 1) else ""
    }

    /**
     * Callers pass "" for the side they do not set. On success both fields are stored, so setting
     * only a floor also records the ceiling as "".
     */
    private fun setDynamicBidForAdView(adUnit: AdUnitBanner, cpmCeil: String, cpmFloor: String) {
        val status = _maxController!!.maxPlatform!!.bannerSetDynamicBids(adUnit, cpmCeil, cpmFloor, true)
        // A failed platform call leaves the stored values unchanged, so the tracked values show
        // the last successful setting.
        if (status) {
            adUnit.cpmCeil = cpmCeil
            adUnit.cpmFloor = cpmFloor
            updateNameToAdUnitMap(adUnit.name, adUnit)
        }
    }

    /**
     * Supplies the next registered unit without an ad view for the initializer, or null when every
     * unit has one.
     */
    private val adUnitWithNullAdView: AdUnitBanner?
        private get() = _maxController!!.maxPlatform!!.getBannerAdUnitWithNullAdView()

    /**
     * Smallest time since load across all units. Returns Long.MAX_VALUE when the map is empty.
     */
    val adTimeSinceLoad: Long
        get() {
            var adTimeSinceLoad = Long.MAX_VALUE
            for ((_, value) in nameToAdUnitMap) {
                if (value != null) {
                    if (adTimeSinceLoad > value.adTimeSinceLoad) adTimeSinceLoad =
                        value.adTimeSinceLoad
                }
            }
            return adTimeSinceLoad
        }
    /**
     * Read from the platform on every access. Nothing is cached here.
     */
    val nameToAdUnitMap: HashMap<String, AdUnitBanner>
        get() = _maxController!!.maxPlatform!!.getBannerNameToAdUnitMap()
    /**
     * Counted by the platform and used only in tracking strings.
     */
    val numberOfAdUnitsInitialised: Int
        get() = _maxController!!.maxPlatform!!.getBannerNumberOfAdUnitsInitialised()

    /**
     * Puts one loaded unit on screen and consumes its ad. A unit that is still loading returns
     * false. A unit with no ad starts a load and returns false.
     */
    private fun showPlacement(adUnitId: String): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleBanners: showPlacement: adUnitId - $adUnitId")
        if (!isInitialized) return false
        Logger.d("Mediation: Max:", "MaxMultipleBanners: Coming here to show banner ad for $adUnitId")
        val adUnit =
            getAdUnitForAdUnitId(adUnitId) as AdUnitBanner?
                ?: run {
                    Logger.e(
                        "Mediation: Max:",
                        "MaxMultipleBanners: adUnit not present for banner in show $adUnitId"
                    )
                    return false
                }
        if (adUnit.loadInProgress) {
            Logger.d("Mediation: Max:", "MaxMultipleBanners: Load already in progress $adUnitId")
            return false
        }
        if (!adUnit.loaded) {
            checkAndLoad(adUnitId, false)
            return false
        }
        // set the banner ad in view
        placementNameInView = adUnit.name
        // The position set by changePosition is applied to the unit before it is shown.
        if (shouldChangeBannerPosition) {
            _maxController!!.maxPlatform!!.bannerChangePosition(adUnit, bannerPlacementAtTop)
        }
        // The show event fires only when switching from hidden to visible, not on refresh swaps.
        if (isHidden) {
            AdmonMediation.instance.mediation!!.trackAd("banner", "show", "", "", "", adUnit.adUnitId)
        }
        // Networks whose name contains "psmaxcustomadapter", in any case, also get a show call
        // through the custom adapter controller.
        val loadedNetwork = adUnit.loadedNetwork.lowercase(Locale.ROOT)
        if(loadedNetwork.contains("psmaxcustomadapter")) {
            ExternalCustomAdapterController.instance.sendBannerShowCall();
        }
        _maxController!!.maxPlatform!!.bannerShow(adUnit, true)
        // set the flag that currently the ad is not hidden
        isHidden = false
        adUnit.incViewCount()
        adUnit.setViewTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
        // placementNameInView already names this unit, so every other banner is hidden and this
        // one stays visible.
        hideBanners()
        // The ad counts as consumed once shown. Zero revenue and loaded false remove it from the
        // best-revenue choice and let checkAndLoad request a new one once the reload timer clears
        // loadScheduled.
        adUnit.revenue = 0.0;
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)
        // The overlay is shown only when the confirmed-click feature is enabled and reports it
        // active for this network and unit.
        val confirmedClickFeature = _maxController!!.maxFeatureControllerInstance.confirmedClickFeature
        if (confirmedClickFeature != null && confirmedClickFeature.isFeatureEnabled) {
            val isBannerOverlayActive = confirmedClickFeature.isBannerOverlayActive(
                adUnit.loadedNetwork,
                adUnit.adUnitId
            )
            if (isBannerOverlayActive) {
                _maxController!!.maxPlatform!!.bannerShowOverlay()
            }
        }
        return true
    }

    /**
     * Hides every unit except the one named by placementNameInView. When that name is "", all
     * units are hidden.
     */
    private fun hideBanners() {
        for ((_, value) in nameToAdUnitMap) {
            if (value != null && value.name != placementNameInView) {
                _maxController!!.maxPlatform!!.bannerHide(value)
            }
        }
    }

    /**
     * Replays requests that checkAndLoad parked while the app was in the background, each with its
     * original forceSetCeil, and removes each one after its call.
     */
    fun handleBannerLoadResume() {
        val iterator = bannerRequestsPaused.iterator()
        while (iterator.hasNext()) {
            val (adUnitId, forceSetCeil) = iterator.next()
            Logger.d("Mediation: Max:", "MaxMultipleBanners: Resuming paused request $adUnitId")
            checkAndLoad(adUnitId, forceSetCeil)
            iterator.remove()
        }
    }
}
