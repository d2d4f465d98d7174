/*
 * Drives the single "BANNER" slot of the Max mediation layer: it builds the banner ad unit and its
 * view, requests loads, shows, hides and moves it, and turns Max callbacks into unit state and
 * tracking events. Ad unit state lives in name and id maps held by the controller's platform
 * object. Each method looks the unit up there, changes it and writes it back with
 * updateNameToAdUnitMap. The expected order is updateAdUnit to register an id, then initialize,
 * after which show, hide and changePosition take effect. The shouldShow flag links the async path:
 * show on an unloaded unit starts a load, and onAdLoaded calls show again once the banner arrives.
 */
package `in`.mellavo.admon.mediation.max.model.banner.singleBanner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.AdModelInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class MaxBanners(maxController: MaxController) :
    AdModelInterface {
    /**
     * Set only as the last step of initialize; until then show, hide and changePosition return
     * without touching the platform.
     */
    private var isInitialized = false
    /**
     * Holds the caller's latest intent and is written before any other check in show and hide, so
     * a load that finishes later knows whether to display the banner or to hide it and stop
     * refresh.
     */
    private var shouldShow = false
    /**
     * Starts true so the first successful show fires a "show" event; show clears it and hide sets
     * it again, which keeps repeated show calls on a visible banner from tracking again.
     */
    private var isHidden = true
    private var placementScreen = ""
    /**
     * Every platform call and both ad unit maps are reached through this controller.
     */
    private var _maxController: MaxController = maxController

    /**
     * Builds a unit only for the name "BANNER" with an id that isValidString accepts; any other
     * name gives null, which updateAdUnit and initialize treat as a failure to register.
     */
    private fun createBannerAdUnit(name: String?, adUnitId: String?): AdUnitBanner? {
        Logger.d(
            "Mediation: Max:", "MaxBanners: createBannerAdUnit: name - " + name +
                    " adUnitId - " + adUnitId
        )
        val util = MediationUtil
        if (!util.isValidString(name) || name != "BANNER") {
            return null
        }
        if (!util.isValidString(adUnitId)) {
            return null
        }
        return AdUnitBanner(
            name,
            2,
            2,
            adUnitId!!,
            "banner",
            1
        )
    }

    /**
     * A null unit is ignored. The confirmed-click flag is passed at creation, so the platform view
     * is built knowing whether the overlay that show and hide manage may be used.
     */
    private fun createBannerAdView(adUnit: AdUnitBanner?) {
        Logger.d("Mediation: Max:", "MaxBanners: createBannerAdView: adUnit - $adUnit")
        if (adUnit == null) {
            return
        }
        val confirmedClickFeature = _maxController.maxFeatureControllerInstance.confirmedClickFeature
        val isFeatureEnabled = confirmedClickFeature != null && confirmedClickFeature.isFeatureEnabled
        _maxController.maxPlatform.bannerCreateAdView(adUnit, isFeatureEnabled)
    }

    private fun getAdUnitForName(name: String?): AdUnitBanner? {
        return _maxController.maxPlatform.getBannerAdUnitForName(name)
    }

    private fun updateAdUnitIdToNameMap(adUnitId: String?, name: String?) {
        _maxController.maxPlatform.updateBannerAdUnitIdToNameMap(adUnitId, name)
    }

    /**
     * Moves the named banner to the bottom or top; before initialize, or for an invalid or unknown
     * name, it only logs and returns.
     */
    fun changePosition(placementName: String, isBottom: Boolean) {
        Logger.d(
            "Mediation: Max:",
            "MaxBanners: show: changePosition - $placementName"
        )
        if (!isInitialized) {
            return
        }
        if (!MediationUtil.isValidString(placementName)) {
            Logger.e(
                "Mediation: Max:",
                "MaxBanners: placement name not valid for banner in show"
            )
            return
        }
        val adUnit: AdUnitBanner = getAdUnitForName(placementName)
            ?: run {
                Logger.e(
                    "Mediation: Max:",
                    "MaxBanners: adUnit not present for banner in show"
                )
                return
            }
        _maxController.maxPlatform.bannerChangePosition(adUnit, isBottom)
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return _maxController.maxPlatform.getBannerAdUnitForAdUnitId(adUnitId)
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return _maxController.maxPlatform.getBannerNameForAdUnitId(adUnitId)
    }

    fun getNameToAdUnitMap(): HashMap<String, AdUnitBanner> {
        return _maxController.maxPlatform.bannerNameToAdUnitMap
    }

    /**
     * Hides the "BANNER" unit and, on success, removes the confirmed-click overlay when that
     * feature is on and tracks a "hidden" event.
     */
    override fun hide(): Boolean {
        Logger.d("Mediation: Max:", "MaxBanners: hide")
        // Cleared before the initialize check, so even a hide before initialize keeps a later load
        // from displaying the banner.
        shouldShow = false
        if (!isInitialized) {
            return false
        }
        val adUnit: AdUnitBanner = getAdUnitForName("BANNER")
            ?: run {
                Logger.e(
                    "Mediation: Max:",
                    "MaxBanners: adUnit not present for banner in hide"
                )
                return false
            }
        val hide: Boolean = _maxController.maxPlatform.bannerHide(adUnit)
        // Marked hidden even when bannerHide reports failure, so the next show tracks a fresh
        // "show" event.
        isHidden = true
        if (!hide) {
            return false
        }
        val confirmedClickFeature = this._maxController.maxFeatureControllerInstance.confirmedClickFeature
        if (confirmedClickFeature != null && confirmedClickFeature.isFeatureEnabled) {
            _maxController.maxPlatform.bannerHideOverlay()
        }
        AdmonMediation.instance.mediation.trackAd(
            "banner",
            "hidden",
            "",
            "",
            "",
            adUnit.adUnitId
        )
        return true
    }

    /**
     * Usually updateAdUnit has already registered the unit; otherwise a fallback creation is tried
     * with no id, and the method stops if that gives null.
     */
    override fun initialize() {
        Logger.d("Mediation: Max:", "MaxBanners: initialize")
        var adUnit: AdUnitBanner? = getAdUnitForName("BANNER")
        if (adUnit == null) {
            Logger.w("Mediation: Max:", "MaxBanners: adUnit not created till initialize")
            adUnit = createBannerAdUnit("BANNER", null)
            if (adUnit == null) {
                Logger.w("Mediation: Max:", "MaxBanners: Could not initialize banners")
                return
            }
            updateNameToAdUnitMap(adUnit.name, adUnit)
            updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
        }
        // The view has to exist before load asks the platform to fill it.
        createBannerAdView(adUnit)
        load("BANNER")
        // If getAvailableMemory returns 512, this field reads "0@0@512".
        val adUnitInitMetaData: String = "0@0@" + DeviceUtil.INSTANCE.getAvailableMemory()
        val adPayload: String = adUnit.adUnitId + "@" + adUnit.name
        AdmonMediation.instance.mediation.trackAd(
            "banner",
            "ad_unit_init",
            "1@1",
            "success",
            adUnitInitMetaData,
            adPayload
        )
        AdmonMediation.instance.mediation.trackAd(
            "banner",
            "ad_unit_init",
            "1@1",
            "completed",
            "",
            ""
        )
        // isInitialized flips only after tracking and the health check, so show, hide and
        // changePosition called before this point still return early.
        MediationHealth.checkInitialization("BANNER")
        isInitialized = true
    }

    /**
     * Reports the loaded flag of the named unit and false for an unknown name; a unit whose load
     * is still running counts as not available.
     */
    override fun isAvailable(placementName: String): Boolean {
        Logger.d(
            "Mediation: Max:",
            "MaxBanners: isAvailable: placement - $placementName"
        )
        val adUnit: AdUnit = getAdUnitForName(placementName)
            ?: run {
                Logger.e(
                    "Mediation: Max:",
                    "MaxBanners: adUnit not present for banner in show"
                )
                return false
            }
        return adUnit.loaded
    }

    /**
     * The placement name only appears in the log; the unit is always looked up as "BANNER".
     */
    override fun load(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxBanners: load")
        val adUnit: AdUnitBanner = getAdUnitForName("BANNER")
            ?: run {
                Logger.e(
                    "Mediation: Max:",
                    "MaxBanners: adUnit not present for banner in load $placementName"
                )
                return false
            }
        // A call while a request is outstanding returns true without a new request, so overlapping
        // callers such as initialize and show do not raise the request count twice.
        if (adUnit.loadInProgress) {
            Logger.d(
                "Mediation: Max:",
                "MaxBanners: Banner load already in progress"
            )
            return true
        }
        Logger.d("Mediation: Max:", "MaxBanners: Calling to load banner")
        // Request count, in-progress flag and request timestamp are set before the platform call;
        // onAdLoaded and onAdLoadFailed clear the flag, and onAdLoaded reads the timestamp through
        // getAdTimeSinceRequest.
        adUnit.incRequestCount()
        adUnit.loadInProgress = true
        adUnit.setRequestTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)
        // With the price ceiling feature on, its ceiling (an empty string when it gives none) is
        // pushed to the platform and stored on the unit only if the platform accepts it, so the
        // request event reports the ceiling in use.
        val priceCeilingBannerFeature = _maxController.maxFeatureControllerInstance.priceCeilingBannerFeature
        if (priceCeilingBannerFeature != null && priceCeilingBannerFeature.isFeatureEnabled) {
            val rawCpm : String? = priceCeilingBannerFeature?.getCpmCeilToSet()
            val cpmCeil : String = rawCpm ?: ""
            if (_maxController.maxPlatform.bannerSetDynamicBids(adUnit, cpmCeil, null)) {
                adUnit.cpmCeil = cpmCeil
                updateNameToAdUnitMap(adUnit.name, adUnit)
            }
        }
        AdmonMediation.instance.featureController.getUIDIntegration()?.setUidTokenToNetworks()
        if (!_maxController.maxPlatform.bannerLoad(
                adUnit,
                _maxController.maxAmazon.isBannerEligible
            )
        ) {
            // A refused request clears the in-progress flag so a later load can ask again.
            adUnit.loadInProgress = false
            updateNameToAdUnitMap(adUnit.name, adUnit)
            // A refused request is tracked as request_fail, and the method returns false before
            // the sampled request event and the hide step.
            AdmonMediation.instance.mediation.trackAdWithAdUnit(
                adUnit,
                "request_fail",
                "",
                "",
                ""
            )
            return false
        }
        if (AdmonMediation.instance.featureController
                .bannerRequestTrackingFraction.shouldFireTracking()
        ) {
            val paramBullet = "${adUnit.cpmCeil}@${adUnit.cpmFloor}@0@1"
            val bullet = adUnit.adUnitId + "@" + adUnit.name
            AdmonMediation.instance.mediation.trackAd(
                "banner", "request",
                AdmonMediation.instance.applicationData.screen,
                adUnit.requestCount.toString(), paramBullet, bullet
            )
        }
        // Keep the freshly requested banner hidden until show is asked for
        if (!shouldShow) {
            _maxController.maxPlatform.bannerHide(adUnit)
        }
        return true
    }

    /**
     * Click, collapse, expand and display-failure callbacks ignore the MaxAdInfo and forward the
     * event to the decision maker under the fixed name "BANNER".
     */
    fun onAdClicked(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner clicked")
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
            .onAdClicked("BANNER")
    }

    fun onAdCollapsed(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner collapsed")
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
            .onAdCollapsed("BANNER")
    }

    fun onAdDisplayFailed(ad: MaxAdInfo, error: String) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner view failed")
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
            .onAdDisplayFailed("BANNER", error)
    }

    fun onAdExpanded(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner expanded")
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
            .onAdExpanded("BANNER")
    }

    /**
     * Clearing loadInProgress lets the next load call issue a new request instead of returning at
     * its in-progress guard; revenue is zeroed so no value from the earlier fill remains.
     */
    fun onAdLoadFailed(adUnitId: String, error: String) {
        Logger.d("Mediation: Max:", "MaxBanners: Banner load failed")

        val adUnit: AdUnitBanner = getAdUnitForAdUnitId(adUnitId) as AdUnitBanner? ?: run {
            Logger.e("Mediation: Max:", "MaxBanners: adUnit not present for banner in onAdLoadFailed")
            return
        }

        adUnit.loadInProgress = false
        adUnit.loaded = false
        adUnit.revenue = 0.0
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    fun onAdLoaded(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxBanners: Banner loaded - " + ad.placement +
                    " - cpm - " + ad.revenue * 1000.0
        )

        val adUnit: AdUnitBanner =
            getAdUnitForAdUnitId(ad.adUnitId) as AdUnitBanner? ?: run {
                Logger.e(
                    "Mediation: Max:",
                    "MaxBanners: adUnit not present for banner in onAdLoaded"
                )
                return
            }

        if (AdmonMediation.instance.isAutomationRunning()) {
            Logger.d(
                "Mediation: Max:",
                "MaxBanners: Banner loaded - " + adUnit.adUnitId + " - cpm - " + adUnit.cpm
            )
        }

        // Two events fire for each fill: "load" with request and load timings, and "view" with
        // load and view timings. Both are built before setLoadTimeStamp runs, so the load time
        // they read belongs to the previous fill. Revenue is per impression, so it is multiplied
        // by 1000 to give CPM: 0.0015 becomes "1.500000".
        var screenInfo: String = AdmonMediation.instance.applicationData.screen + "@1@1"
        var timings: String = "${adUnit.adTimeSinceRequest}@${adUnit.adTimeSinceLoad}@" +
                "${adUnit.requestCount}"
        var networkRevenue: String = ad.networkName + "@" + MediationUtil.formatStringDouble(
            ad.revenue * 1000.0, "%.6f"
        )
        var adPayload: String = adUnit.adUnitId + "@" + adUnit.name

        AdmonMediation.instance.mediation.trackAd(
            "banner", "load",
            screenInfo, timings, networkRevenue, adPayload
        )

        screenInfo = AdmonMediation.instance.applicationData.screen + "@0@" + adUnit.requestCount
        timings = "${adUnit.adTimeSinceLoad}@${adUnit.adTimeSinceView}@" +
                "${adUnit.viewCount}"
        AdmonMediation.instance.mediation.trackAd(
            "banner", "view", screenInfo, timings, ad.networkName, adPayload
        )

        // The unit must be marked loaded and not in progress before show runs below; otherwise
        // show would return at its in-progress guard or start another load.
        adUnit.loadInProgress = false
        adUnit.loaded = true
        adUnit.setLoadTimeStamp()
        adUnit.revenue = ad.revenue
        adUnit.loadedNetwork = ad.networkName
        adUnit.networkPlacement = ad.networkPlacement
        adUnit.creativeId = ad.adReviewCreativeId ?: ""
        updateNameToAdUnitMap(adUnit.name, adUnit)

        // Show right away if requested, otherwise stop refreshing while hidden
        if (shouldShow) {
            show("BANNER")
        } else {
            _maxController.maxPlatform.bannerStopAutoRefresh(adUnit)
        }

        // The decision maker learns of the load only after the banner has been shown or its
        // refresh stopped.
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
            .onAdLoaded("BANNER")
    }

    /**
     * After each paid impression the unit's ceiling is updated through setCpmCeilPostImpression
     * with the feature's current ceiling, or with an empty string when the feature is absent.
     */
    fun onAdRevenuePaid(ad: MaxAdInfo) {
        val adUnit: AdUnitBanner? = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitBanner?
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxBanners: adUnit not present for banner in onAdRevenuePaid"
            )
            return
        }

        val priceCeilingBannerFeature = _maxController.maxFeatureControllerInstance.priceCeilingBannerFeature
        val cpmCeil = priceCeilingBannerFeature?.getCpmCeilToSet() ?: ""
        adUnit.cpmCeilPostImpression = cpmCeil
    }

    override fun reload(placementName: String) {
    }

    override fun show(placementName: String): Boolean {
        Logger.d(
            "Mediation: Max:",
            "MaxBanners: show: placement - $placementName"
        )
        // Recorded before any early return, so a show requested before initialize or during a load
        // is carried out when onAdLoaded later calls show.
        shouldShow = true
        if (!isInitialized) {
            return false
        }
        if (!MediationUtil.isValidString(placementName)) {
            Logger.e(
                "Mediation: Max:",
                "MaxBanners: placement name not valid for banner in show"
            )
            return false
        }
        val adUnit: AdUnitBanner = getAdUnitForName(placementName)
            ?: run {
                Logger.e(
                    "Mediation: Max:",
                    "MaxBanners: adUnit not present for banner in show"
                )
                return false
            }
        if (adUnit.loadInProgress) {
            Logger.d(
                "Mediation: Max:",
                "MaxBanners: Banner load already in progress"
            )
            return true
        }
        // An unloaded unit triggers a load; because shouldShow is now true, onAdLoaded calls show
        // again when the fill arrives.
        if (!adUnit.loaded) {
            return load("BANNER")
        }
        // "show" is tracked only on the change from hidden to visible.
        if (isHidden) {
            AdmonMediation.instance.mediation.trackAd(
                "banner",
                "show",
                "",
                "",
                "",
                adUnit.adUnitId
            )
        }

        val bannerShow = _maxController.maxPlatform.bannerShow(adUnit)
        // isHidden is cleared even if the platform show fails.
        isHidden = false
        if (!bannerShow) {
            return false
        }

        // View count and view timestamp feed the next "view" event built in onAdLoaded.
        adUnit.incViewCount()
        adUnit.setViewTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)

        // The overlay needs the feature to be on and its own check against the loaded network and
        // ad unit id to pass.
        val confirmedClickFeature = _maxController.maxFeatureControllerInstance.confirmedClickFeature
        if (confirmedClickFeature != null && confirmedClickFeature.isFeatureEnabled
            && confirmedClickFeature.isBannerOverlayActive(
                adUnit.loadedNetwork,
                adUnit.adUnitId
            )
        ) {
            _maxController.maxPlatform.bannerShowOverlay()
        }

        return true
    }

    /**
     * Only the first id in the list is used, and an empty list yields an empty id. The health
     * check runs with that id before any validation, and the unit is registered in both maps only
     * when createBannerAdUnit accepts the name and id.
     */
    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        val adUnitId = if (adUnitIds.isNotEmpty()) adUnitIds[0] else ""
        MediationHealth.checkAdUnitsComputed(placementName, adUnitId)
        Logger.d("Mediation: Max:", "MaxBanners: updateAdUnit $adUnitId")
        if (MediationUtil.isValidString(placementName) && MediationUtil.isValidString(adUnitId)) {
            val adUnit: AdUnitBanner? = createBannerAdUnit(placementName, adUnitId)
            if (adUnit == null) {
                Logger.w("Mediation: Max:", "MaxBanners: Banner could not assign ad unit Id")
                return
            }
            updateNameToAdUnitMap(adUnit.name, adUnit)
            updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
        } else {
            Logger.e(
                "Mediation: Max:",
                "MaxBanners: parameter name not valid for banner in updateAdUnit"
            )
        }
    }

    /**
     * Every state change on a unit ends with this write-back to the platform's name map; the
     * id-to-name map is written only when a unit is registered.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitBanner) {
        _maxController.maxPlatform.updateBannerNameToAdUnitMap(name, adUnit)
    }
}
