/*
 * Relays MAX callbacks of an interstitial or rewarded unit shown as a mid-puzzle ad (game
 * placement 5) to the single mediation decision maker, always tagged "MID_INTERSTITIAL". The ad
 * unit's own state is kept by its format model, which MaxController calls next.
 */
package `in`.mellavo.admon.mediation.max.model.midPuzzleController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.util.Logger

class MidPuzzleController(maxController: MaxController) {

    fun onAdClickedLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "midPuzzle: onAdClicked called for placement: ${ad.placement}")
        AdmonMediation.instance.mediation.singleMediationDecisionMaker?.onAdClicked("MID_INTERSTITIAL")
    }

    fun onAdDisplayFailedLogic(ad: MaxAdInfo, error: String) {
        Logger.d("Mediation: Max:", "midPuzzle: onAdDisplayFailed called for placement: ${ad.placement}, error: $error")
        AdmonMediation.instance.mediation.singleMediationDecisionMaker?.onAdDisplayFailed("MID_INTERSTITIAL", error)
    }

    fun onAdDisplayedLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "midPuzzle: onAdDisplayed called for placement: ${ad.placement}")
        AdmonMediation.instance.mediation.singleMediationDecisionMaker?.onAdDisplayed("MID_INTERSTITIAL")
    }

    fun onAdHiddenLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "midPuzzle: onAdHidden called for placement: ${ad.placement}")
        AdmonMediation.instance.mediation.singleMediationDecisionMaker?.onAdHidden("MID_INTERSTITIAL")
    }
}
