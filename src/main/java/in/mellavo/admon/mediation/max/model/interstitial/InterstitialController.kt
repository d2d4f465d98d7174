/*
 * Routes every interstitial call for the MAX mediation layer to one of two delegates: a
 * single-placement MaxInterstitials keyed by the fixed name "INTERSTITIAL", or
 * MaxMultipleInterstitials, which handles several named placements. Each method re-reads
 * itCachingV3Feature on every call and takes the multiple-interstitial path only when
 * isFeatureEnabled() returns true; a missing feature object counts as disabled. Both delegates are
 * built up front from the same MaxController, but initialize() starts only the one chosen at that
 * moment and then sets isInitialized. show, isAvailable and reload refuse to act until that flag
 * is set; the ad callbacks, getters and map updates are forwarded at any time.
 */
package `in`.mellavo.admon.mediation.max.model.interstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.mediation.max.model.interstitial.multipleInterstitial.MaxMultipleInterstitials
import `in`.mellavo.admon.mediation.max.model.interstitial.singleInterstitial.MaxInterstitials
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.util.Logger

import java.util.HashMap

class InterstitialController(maxController: MaxController) {

    private val _maxController = maxController

    /**
     * Both delegates are created eagerly, so their constructors run even for the path that is
     * never initialized.
     */
    private val maxInterstitials = MaxInterstitials(maxController)
    private val maxMultipleInterstitials = MaxMultipleInterstitials(maxController)

    /**
     * Set only at the end of initialize(), after a delegate has started. It stays false when
     * mediation interstitials are disabled in config.
     */
    private var isInitialized: Boolean = false

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.getAdUnitForAdUnitId(adUnitId = adUnitId)
        } else {
            maxInterstitials.getAdUnitForAdUnitId(adUnitId = adUnitId)
        }
    }

    fun getAppOpenPlacementNames(): MutableList<String> {
        val placementNames = mutableListOf<String>()
        if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            placementNames.add(maxMultipleInterstitials.firstInterstitialName)
        } else {
            placementNames.add("INTERSTITIAL")
        }
        return placementNames
    }

    /**
     * Returns a CPM summary string. Legacy path example: revenue 0.5 gives "IT-500.0". With no ad
     * unit, or a null revenue, the elvis operator yields "IT-0.0".
     */
    fun getCPMDataForAllAdUnits(): String {
        return if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.getCPMDataForAllAdUnits()
        } else {
            val adUnit = maxInterstitials.getAdUnitForName("INTERSTITIAL")
            "IT-${adUnit?.revenue?.times(1000) ?: 0.0}"
        }
    }

    /**
     * In legacy mode the list always holds the single fixed name, whatever has loaded. In multi
     * mode it holds only the placements the delegate reports as initialized.
     */
    fun getInterstitialPlacementNames(): MutableList<String> {
        val placementNames = mutableListOf<String>()
        if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            placementNames.addAll(maxMultipleInterstitials.initializedPlacementNames)
        } else {
            placementNames.add("INTERSTITIAL")
        }
        return placementNames
    }

    /**
     * Legacy mode can only report 0 or 1, because it tracks one placement.
     */
    fun getLoadedAdUnitCount(): Int {
        return if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.numberOfAdUnitsLoaded
        } else {
            if (maxInterstitials.isAvailable("INTERSTITIAL")) 1 else 0
        }
    }

    /**
     * Legacy path returns revenue times 1000 only when the placement is available and its ad unit
     * exists; any other case gives 0.0. Example: revenue 0.5 gives 500.0.
     */
    fun getMaxLoadedCpmCount(): Double {
        return if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.maxLoadedCpmCount
        } else {
            if (maxInterstitials.isAvailable("INTERSTITIAL")) {
                val adUnit = maxInterstitials.getAdUnitForName("INTERSTITIAL")
                if (adUnit != null){
                    adUnit.revenue * 1000
                } else {
                    0.0
                }
            } else 0.0
        }
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.getNameForAdUnitId(adUnitId = adUnitId)
        } else {
            maxInterstitials.getNameForAdUnitId(adUnitId = adUnitId)
        }
    }

    fun getNameToAdUnitMap(): HashMap<String, AdUnitIt> {
        return if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.nameToAdUnitMap
        } else {
            maxInterstitials.nameToAdUnitMap
        }
    }

    /**
     * Legacy mode always reports 1, even before initialize() or when the ad is not loaded.
     */
    fun getNumberOfAdUnitsInitialised(): Int {
        return if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.numberOfAdUnitsInitialised
        } else {
            1
        }
    }

    /**
     * Builds the placement names that may serve in rewarded-video slots. The first interstitial
     * name is always included when the caching feature is on. Numbered extras are added only when
     * multiple interstitials are also enabled.
     */
    fun getRewardedVideoPlacementNames(): MutableList<String> {
        val placementNames = mutableListOf<String>()
        if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            placementNames.add(maxMultipleInterstitials.firstInterstitialName)
            if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isMultipleInterstitialsEnabled() == true) {
                // The per-slot switches come from the rewarded-video caching feature, not the
                // interstitial one. A missing feature or list falls back to empty, which leaves
                // only the first name.
                val inclusionSwitch =
                    AdmonMediation.instance.featureController.rvCaching?.itInclusionSwitch
                        ?: emptyList()
                // Slot i maps to the 1-based name "interstitial_(i+1)". Example: switches [1,0,1]
                // check "interstitial_1" and "interstitial_3" and skip "interstitial_2". A name is
                // added only when its switch is 1 and the delegate has an ad unit for it.
                for (i in inclusionSwitch.indices) {
                    val index = i + 1
                    val placementName = "${"INTERSTITIAL".lowercase()}_$index"
                    if (inclusionSwitch[i] == 1 && maxMultipleInterstitials.getAdUnitForName(
                            placementName
                        ) != null
                    ) {
                        placementNames.add(placementName)
                    }
                }
            }
        } else {
            placementNames.add("INTERSTITIAL")
        }
        return placementNames
    }

    fun initialize(){
        // The health check runs before the enabled test, so integration status is reported even
        // when interstitials are turned off.
        MediationHealth.checkIntegration("INTERSTITIAL", AdmonMediation.instance.admonConfig.mediationInterstitialEnabled())
        if (!AdmonMediation.instance.admonConfig.mediationInterstitialEnabled()){
            return
        }

        // Only the delegate selected here is initialized. Later calls re-read the flag each time
        // and do not re-check which delegate was started.
        if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.initialize()
        } else {
            maxInterstitials.initialize()
        }
        // Set last, so a failure inside a delegate's initialize() leaves the controller treated as
        // uninitialized.
        isInitialized = true
    }

    /**
     * Returns false, with an error log, until initialize() has completed; after that the answer
     * comes from the active delegate.
     */
    fun isAvailable(placement: String): Boolean {
        if (!isInitialized){
            Logger.e("Mediation: Max:", "InterstitialController: isAvailable: Interstitial not initialized")
            return false
        }
        return if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.isAvailable(placementName = placement)
        } else {
            maxInterstitials.isAvailable(placementName = placement)
        }
    }

    fun isPlacementPlaying(): Boolean {
        return if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.isPlacementPlaying
        } else {
            maxInterstitials.isPlacementPlaying
        }
    }

    /**
     * The ad callbacks below come in Logic and Properties pairs, and each half is forwarded
     * separately to the same delegate. They are not gated on isInitialized.
     */
    fun onAdClickedLogic(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.onAdClickedLogic(ad = ad)
        } else {
            maxInterstitials.onAdClickedLogic(ad = ad)
        }
    }

    fun onAdClickedProperties(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.onAdClickedProperties(ad = ad)
        } else {
            maxInterstitials.onAdClickedProperties(ad = ad)
        }
    }

    fun onAdDisplayFailedLogic(ad: MaxAdInfo, error: String) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.onAdDisplayFailedLogic(ad = ad, error = error)
        } else {
            maxInterstitials.onAdDisplayFailedLogic(ad = ad, error = error)
        }
    }

    fun onAdDisplayFailedProperties(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.onAdDisplayFailedProperties(ad = ad)
        } else {
            maxInterstitials.onAdDisplayFailedProperties(ad = ad)
        }
    }

    fun onAdDisplayedLogic(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.onAdDisplayedLogic(ad = ad)
        } else {
            maxInterstitials.onAdDisplayedLogic(ad = ad)
        }
    }

    fun onAdDisplayedProperties(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.onAdDisplayedProperties(ad = ad)
        } else {
            maxInterstitials.onAdDisplayedProperties(ad = ad)
        }
    }

    fun onAdHiddenLogic(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.onAdHiddenLogic(ad = ad)
        } else {
            maxInterstitials.onAdHiddenLogic(ad = ad)
        }
    }

    fun onAdHiddenProperties(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.onAdHiddenProperties(ad = ad)
        } else {
            maxInterstitials.onAdHiddenProperties(ad = ad)
        }
    }

    fun onAdLoaded(ad: MaxAdInfo) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.onAdLoaded(ad = ad)
        } else {
            maxInterstitials.onAdLoaded(ad = ad)
        }
    }

    /**
     * adUnitName defaults to null and reaches only the legacy delegate. The multi-interstitial
     * path receives just the id and the error.
     */
    fun onAdLoadFailed(adUnitId: String, error: String, adUnitName: String? = null ) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.onAdLoadFailed(adUnitId = adUnitId, error = error)
        } else {
            maxInterstitials.onAdLoadFailed(adUnitId = adUnitId, error = error, waterfallName = adUnitName)
        }
    }

    /**
     * A no-op, logged as an error, before initialize() has completed.
     */
    fun reload(placement: String) {
        if (!isInitialized){
            Logger.e("Mediation: Max:", "InterstitialController: reload: Interstitial not initialized")
            return
        }
        if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.reload(placementName = placement)
        } else {
            maxInterstitials.reload(placementName = placement)
        }
    }

    fun resetInterpretedAdType() {
        if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.resetInterpretedAdType()
        } else {
            maxInterstitials.resetInterpretedAdType()
        }
    }

    fun setInterpretedAdType(placementName: String, interpretedAdType: Int) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.setInterpretedAdType(placementName = placementName, gamePlacement = interpretedAdType)
        } else {
            maxInterstitials.setInterpretedAdType(placementName = placementName, gamePlacement = interpretedAdType)
        }
    }

    /**
     * Returns false without showing while uninitialized; otherwise returns the delegate's own
     * result.
     */
    fun show(placement: String): Boolean {
        if (!isInitialized){
            Logger.e("Mediation: Max:", "InterstitialController: show: Interstitial not initialized")
            return false
        }
        return if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.show(placementName = placement)
        } else {
            maxInterstitials.show(placementName = placement)
        }
    }

    /**
     * Gated on the config switch, not on isInitialized, so ad unit ids can be supplied before
     * initialize() runs.
     */
    fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        if (!AdmonMediation.instance.admonConfig.mediationInterstitialEnabled()){
            return
        }

        if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.updateAdUnit(
                placementName = placementName,
                adUnitIds = adUnitIds
            )
        } else {
            maxInterstitials.updateAdUnit(placementName = placementName, adUnitIds = adUnitIds)
        }
    }

    /**
     * Writes into whichever delegate's map is active now. getNameToAdUnitMap() reads back only
     * from the delegate selected at the time of that call.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitIt) {
        if (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isFeatureEnabled() == true) {
            maxMultipleInterstitials.updateNameToAdUnitMap(name = name, adUnit = adUnit)
        } else {
            maxInterstitials.updateNameToAdUnitMap(name = name, adUnit = adUnit)
        }
    }
}
