/*
 * Relays MAX screen-transition ad callbacks (click, display, display failure, hide) to the single
 * mediation decision maker, always tagged "SCREEN_TRANSITION". Display and hide look up the ad
 * unit through MaxController by the ad's unit id. When an interstitial unit is displayed and the
 * caching-v3 feature is enabled, it also refreshes MaxController's name map and fires view CPM
 * tracking. A private flag records whether a placement is playing: it is set on display and
 * cleared on hide or display failure.
 */
package `in`.mellavo.admon.mediation.max.model.screenTransitionAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.util.Logger

class ScreenTransitionController(private val maxController: MaxController) {

    /**
     * True between a successful display and the following hide or display failure; when the ad
     * unit lookup fails, the flag is left as it was.
     */
    private var isPlacementPlaying = false

    fun onAdClickedLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "sta: onStaAdClicked called for placement: ${ad.placement}")
        // Because of the safe call below, the click is dropped silently when no decision maker
        // exists.
        val mediationDecisionMaker = AdmonMediation.instance.mediation.singleMediationDecisionMaker

        mediationDecisionMaker?.onAdClicked("SCREEN_TRANSITION")
    }

    fun onAdDisplayFailedLogic(ad: MaxAdInfo, error: String) {
        Logger.d(
            "Mediation: Max:",
            "sta: onStaAdDisplayFailed called for placement: ${ad.placement}, error: $error"
        )
        // Cleared before notifying and without any ad unit lookup, so a display failure always
        // resets the flag.
        isPlacementPlaying = false
        val mediationDecisionMaker = AdmonMediation.instance.mediation.singleMediationDecisionMaker
        mediationDecisionMaker?.onAdDisplayFailed("SCREEN_TRANSITION", error)
    }

    fun onAdDisplayedLogic(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "sta: onStaAdDisplayed called for placement: ${ad.placement}, network: ${ad.networkName}"
        )
        val adUnit = maxController.getAdUnitForAdUnitId(ad.adUnitId)

        // An unknown ad unit id logs an error and returns early, so neither the flag nor the
        // decision maker is updated.
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "sta: onAdDisplayedLogic: adUnit not found for adUnitId: ${ad.adUnitId}"
            )
            return
        }
        isPlacementPlaying = true
        // Only units of type 1 that are also AdUnitIt instances get caching-v3 handling, and the
        // map update runs before CPM tracking.
        if (adUnit.mediationAdType == MediationConstants.AD_TYPE_INTERSTITIAL && adUnit is AdUnitIt) {
            val itCachingV3 = maxController.maxFeatureControllerInstance.itCachingV3
            if (itCachingV3?.isFeatureEnabled() == true) {
                maxController.updateNameToAdUnitMap(adUnit)
                maxController.fireItViewCpmTracking(ad)
            }
        }

        val mediationDecisionMaker = AdmonMediation.instance.mediation.singleMediationDecisionMaker
        mediationDecisionMaker?.onAdDisplayed("SCREEN_TRANSITION")
        // Records screen_transition as the screen shown after an app pause, after the decision
        // maker has been told.
        AdmonMediation.instance.mediation.mediationData.setScreenAfterAppPause("screen_transition")
    }

    fun onAdHiddenLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "sta: onStaAdHidden called for placement: ${ad.placement}")
        val adUnit = maxController.getAdUnitForAdUnitId(ad.adUnitId)

        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "sta: onAdHiddenLogic: adUnit not found for adUnitId: ${ad.adUnitId}"
            )
            return
        }
        isPlacementPlaying = false
        adUnit.mediationAdType

        val mediationDecisionMaker = AdmonMediation.instance.mediation.singleMediationDecisionMaker
        mediationDecisionMaker?.onAdHidden("SCREEN_TRANSITION")
    }
}
