/*
 * Routes every banner operation to one of two backends, a single-banner one or a multiple-banner
 * one, by checking on each call whether the multiple-banner feature exists and is enabled. The
 * check is repeated every time rather than stored, so routing follows the flag's current value.
 * initialize must run first: show, hide and getAdTimeSinceLoad refuse to act until it has set
 * isInitialized, which happens only when the config enables mediation banners. The controller also
 * remembers the last applied top or bottom placement, so show can move the banner when the config
 * changes. Ad callbacks pass unchanged to the active backend.
 */
package `in`.mellavo.admon.mediation.max.model.banner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.mediation.max.feature.banner.multipleBanners.MultipleBanner
import `in`.mellavo.admon.mediation.max.model.banner.multipleBanner.MaxMultipleBanners
import `in`.mellavo.admon.mediation.max.model.banner.singleBanner.MaxBanners
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class BannerController(maxController: MaxController) {
    /**
     * Last placement applied. initialize sets it from config and show updates it after
     * repositioning, so a config change is acted on once.
     */
    private var bannerPlacementAtTop = false
    /**
     * Becomes true only at the end of initialize, and only when banner mediation is enabled; only
     * show, hide and getAdTimeSinceLoad check it.
     */
    private var isInitialized = false
    /**
     * Both backends are built eagerly with the same controller, but initialize sets up only the
     * one selected at that moment.
     */
    private val maxBanners: MaxBanners = MaxBanners(maxController)
    private val maxMultipleBanners: MaxMultipleBanners = MaxMultipleBanners(maxController)
    private val _maxController: MaxController = maxController
    /**
     * Only the multiple-banner backend is hidden on pause; with the feature off, pausing does
     * nothing here.
     */
    fun appPause() {
        val multipleBannerFeature: MultipleBanner? =
            _maxController.maxFeatureControllerInstance.multipleBannerFeature
        if (multipleBannerFeature != null && multipleBannerFeature.isFeatureEnabled) {
            maxMultipleBanners.hide()
        }
    }

    /**
     * With the feature on, resume is handed to the multiple-banner backend's own resume handling;
     * with it off, nothing happens.
     */
    fun appResume() {
        val mp: MultipleBanner? =
            _maxController.maxFeatureControllerInstance.multipleBannerFeature
        if (mp != null && mp.isFeatureEnabled) {
            maxMultipleBanners.handleBannerLoadResume()
        }
    }

    /**
     * Before initialization this returns Long.MAX_VALUE, the largest possible age. With multiple
     * banners on, the adUnit argument is ignored and the backend supplies the age.
     */
    fun getAdTimeSinceLoad(adUnit: AdUnit): Long {
        if (!isInitialized) {
            Logger.e(TAG, "BannerController: getAdTimeSinceLoad: Banner not initialized")
            return Long.MAX_VALUE
        }
        val multipleBannerFeature: MultipleBanner? =
            _maxController.maxFeatureControllerInstance.multipleBannerFeature
        return if (multipleBannerFeature != null && multipleBannerFeature.isFeatureEnabled) {
            maxMultipleBanners.adTimeSinceLoad
        } else adUnit.adTimeSinceLoad
    }

    /**
     * Sends a "no_ad" tracking event for a banner unit, skipping units loaded less than 30
     * seconds ago. The elapsed time sent comes from the unit itself.
     */
    fun checkAndTrackNoAd(adUnit: AdUnit) {
        if (getAdTimeSinceLoad(adUnit) < 30) {
            return
        }
        AdmonMediation.instance.mediation.trackAdWithAdUnit(
            adUnit,
            "no_ad",
            adUnit.adTimeSinceLoad.toString(),
            "",
            ""
        )
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        val multipleBannerFeature: MultipleBanner? =
            _maxController.maxFeatureControllerInstance.multipleBannerFeature
        return if (multipleBannerFeature != null && multipleBannerFeature.isFeatureEnabled) {
            maxMultipleBanners.getAdUnitForAdUnitId(adUnitId)
        } else {
            maxBanners.getAdUnitForAdUnitId(adUnitId)
        }
    }

    /**
     * Builds a list of comma-terminated prices, each formatted with the pattern %.6f. For ceil
     * 1.5, floor 0.2 and post-impression 0.8 the parts come in the order 1.5, 0.2, 0.8 with the
     * feature on, or 1.5, 0.8 with it off. The result is an empty string when ceil or
     * post-impression fails isValidString.
     */
    fun getDynamicBidTrackValues(adUnit: AdUnit): String {
        var value = ""
        // The unchecked cast throws ClassCastException if the unit is not an AdUnitBanner.
        val adUnitBanner = adUnit as AdUnitBanner
        val cpmCeil = adUnitBanner.cpmCeil
        val cpmFloor = adUnitBanner.cpmFloor
        val cpmCeilPostImpression = adUnitBanner.cpmCeilPostImpression
        // Only ceil and post-impression are validated; a floor that is not a number is left out
        // of the multiple-banner branch.
        if (MediationUtil.isValidString(cpmCeil) && MediationUtil.isValidString(
                cpmCeilPostImpression
            )
        ) {
            val cpmStart: Double = cpmCeil.toDouble()
            value = "${MediationUtil.formatStringDouble(cpmStart, "%.6f")},"
            val multipleBannerFeature: MultipleBanner? =
                _maxController.maxFeatureControllerInstance.multipleBannerFeature
            if (multipleBannerFeature != null && multipleBannerFeature.isFeatureEnabled) {
                val cpmFloorDouble: Double? = cpmFloor.toDoubleOrNull()
                if (cpmFloorDouble != null) {
                    val pre = "$value${MediationUtil.formatStringDouble(cpmFloorDouble, "%.6f")},"
                    value = pre
                }
            }
            val cpmCeilPostImpressionDouble: Double = cpmCeilPostImpression.toDouble()
            value += "${MediationUtil.formatStringDouble(cpmCeilPostImpressionDouble, "%.6f")},"
        }
        return value
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        val multipleBannerFeature: MultipleBanner? =
            _maxController.maxFeatureControllerInstance.multipleBannerFeature
        return if (multipleBannerFeature != null && multipleBannerFeature.isFeatureEnabled) {
            maxMultipleBanners.getNameForAdUnitId(adUnitId)
        } else {
            maxBanners.getNameForAdUnitId(adUnitId)
        }
    }

    fun getNameToAdUnitMap(): HashMap<String, AdUnitBanner> {
        val multipleBannerFeature: MultipleBanner? =
            _maxController.maxFeatureControllerInstance.multipleBannerFeature
        return if (multipleBannerFeature != null && multipleBannerFeature.isFeatureEnabled) {
            maxMultipleBanners.nameToAdUnitMap
        } else {
            maxBanners.getNameToAdUnitMap()
        }
    }

    /**
     * The single-banner path always reports 1, whether or not initialize has run.
     */
    val numberOfAdUnitsInitialised: Int
        get() {
            val multipleBannerFeature: MultipleBanner? =
                _maxController.maxFeatureControllerInstance.multipleBannerFeature
            return if (multipleBannerFeature != null && multipleBannerFeature.isFeatureEnabled) {
                maxMultipleBanners.numberOfAdUnitsInitialised
            } else {
                1
            }
        }

    /**
     * Returns false before initialization, otherwise whatever the active backend's hide reports.
     */
    fun hide(): Boolean {
        if (!isInitialized) {
            Logger.e(TAG, "BannerController: hide: Banner not initialized")
            return false
        }
        val mp: MultipleBanner? =
            _maxController.maxFeatureControllerInstance.multipleBannerFeature
        return if (mp != null && mp.isFeatureEnabled) {
            maxMultipleBanners.hide()
        } else {
            maxBanners.hide()
        }
    }

    fun initialize() {
        // The integration check runs before the enabled test, so MediationHealth records the
        // banner status even when banners are disabled.
        MediationHealth.checkIntegration(
            "BANNER",
            AdmonMediation.instance.admonConfig.mediationBannerEnabled()
        )
        // When disabled, this returns with isInitialized still false, so later show and hide calls
        // log an error and return false.
        if (!AdmonMediation.instance.admonConfig.mediationBannerEnabled()) {
            return
        }
        val mp: MultipleBanner? =
            _maxController.maxFeatureControllerInstance.multipleBannerFeature
        if (mp != null && mp.isFeatureEnabled) {
            maxMultipleBanners.initialize()
        } else {
            maxBanners.initialize()
        }
        // Captured after the backend is set up, so the first show compares against this value.
        bannerPlacementAtTop = AdmonMediation.instance.admonConfig.mediationBannerPlacementAtTop()
        isInitialized = true
    }

    fun onAdClicked(ad: MaxAdInfo) {
        val mp: MultipleBanner? =
            _maxController.maxFeatureControllerInstance.multipleBannerFeature
        if (mp != null && mp.isFeatureEnabled) {
            this.maxMultipleBanners.onAdClicked(ad)
        } else {
            this.maxBanners.onAdClicked(ad)
        }
        // Runs on both paths after forwarding, marking "banner_click" as the screen reached after
        // the app pauses.
        AdmonMediation.instance.mediation.mediationData.setScreenAfterAppPause("banner_click")
    }

    fun onAdCollapsed(ad: MaxAdInfo) {
        val mp: MultipleBanner? =
            _maxController.maxFeatureControllerInstance.multipleBannerFeature
        if (mp != null && mp.isFeatureEnabled) {
            this.maxMultipleBanners.onAdCollapsed(ad)
        } else {
            this.maxBanners.onAdCollapsed(ad)
        }
    }

    fun onAdDisplayFailed(ad: MaxAdInfo, error: String) {
        val mp: MultipleBanner? =
            _maxController.maxFeatureControllerInstance.multipleBannerFeature
        if (mp != null && mp.isFeatureEnabled) {
            this.maxMultipleBanners.onAdDisplayFailed(ad, error)
        } else {
            this.maxBanners.onAdDisplayFailed(ad, error)
        }
    }

    fun onAdExpanded(ad: MaxAdInfo) {
        val mp: MultipleBanner? =
            _maxController.maxFeatureControllerInstance.multipleBannerFeature
        if (mp != null && mp.isFeatureEnabled) {
            this.maxMultipleBanners.onAdExpanded(ad)
        } else {
            this.maxBanners.onAdExpanded(ad)
        }
    }

    /**
     * Takes the ad unit id and error text instead of MaxAdInfo and passes both through unchanged.
     */
    fun onAdLoadFailed(adUnitId: String, error: String) {
        val mp: MultipleBanner? =
            _maxController.maxFeatureControllerInstance.multipleBannerFeature
        if (mp != null && mp.isFeatureEnabled) {
            this.maxMultipleBanners.onAdLoadFailed(adUnitId, error)
        } else {
            this.maxBanners.onAdLoadFailed(adUnitId, error)
        }
    }

    fun onAdLoaded(ad: MaxAdInfo) {
        val mp: MultipleBanner? =
            _maxController.maxFeatureControllerInstance.multipleBannerFeature
        if (mp != null && mp.isFeatureEnabled) {
            this.maxMultipleBanners.onAdLoaded(ad)
        } else {
            this.maxBanners.onAdLoaded(ad)
        }
    }

    fun onAdRevenuePaid(ad: MaxAdInfo) {
        val mp: MultipleBanner? =
            _maxController.maxFeatureControllerInstance.multipleBannerFeature
        if (mp != null && mp.isFeatureEnabled) {
            this.maxMultipleBanners.onAdRevenuePaid(ad)
        } else {
            this.maxBanners.onAdRevenuePaid(ad)
        }
    }

    /**
     * Re-reads the placement config on every call. If initialize stored false and the config now
     * says true, changePosition(true) runs once and true is stored, so the next show skips
     * repositioning.
     */
    fun show(): Boolean {
        if (!isInitialized) {
            Logger.e(TAG, "BannerController: show: Banner not initialized")
            return false
        }
        val newBannerPlacementAtTop =
            AdmonMediation.instance.admonConfig.mediationBannerPlacementAtTop()
        if (bannerPlacementAtTop != newBannerPlacementAtTop) {
            val multipleBannerFeature: MultipleBanner? =
                _maxController.maxFeatureControllerInstance.multipleBannerFeature
            if (multipleBannerFeature != null && multipleBannerFeature.isFeatureEnabled) {
                maxMultipleBanners.changePosition(newBannerPlacementAtTop)
            } else {
                // The single backend is addressed by the placement name "BANNER", while the
                // multiple backend's changePosition takes only the flag.
                maxBanners.changePosition("BANNER", newBannerPlacementAtTop)
            }
            bannerPlacementAtTop = newBannerPlacementAtTop
        }
        // The feature is looked up again here, separately from the repositioning branch above.
        val mp: MultipleBanner? =
            _maxController.maxFeatureControllerInstance.multipleBannerFeature
        return if (mp != null && mp.isFeatureEnabled) {
            // The multiple-banner backend is shown with an empty placement name, the single one
            // with "BANNER".
            maxMultipleBanners.show("")
        } else {
            maxBanners.show("BANNER")
        }
    }

    /**
     * Checks only the config flag, not isInitialized, so ad units can be updated before initialize
     * has run.
     */
    fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        if (!AdmonMediation.instance.admonConfig.mediationBannerEnabled()) {
            return
        }
        val multipleBannerFeature: MultipleBanner? =
            _maxController.maxFeatureControllerInstance.multipleBannerFeature
        if (multipleBannerFeature != null && multipleBannerFeature.isFeatureEnabled) {
            maxMultipleBanners.updateAdUnit(placementName, adUnitIds)
        } else {
            maxBanners.updateAdUnit(placementName, adUnitIds)
        }
    }

    /**
     * Routes the name-to-unit entry to the active backend, so it lands in the same map
     * getNameToAdUnitMap reads while the flag is unchanged.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitBanner) {
        val multipleBannerFeature: MultipleBanner? =
            _maxController.maxFeatureControllerInstance.multipleBannerFeature
        if (multipleBannerFeature != null && multipleBannerFeature.isFeatureEnabled) {
            maxMultipleBanners.updateNameToAdUnitMap(name, adUnit)
        } else {
            maxBanners.updateNameToAdUnitMap(name, adUnit)
        }
    }

    companion object {
        /**
         * Prefix shared by this class's error logs, each followed by a "BannerController: method:"
         * message.
         */
        private const val TAG = "Mediation: Max:"
    }
}
