/*
 * Mid-puzzle placement (game placement 5) of multi-mediation: shows the loaded interstitial units
 * in the interstitial controller's CPM order and reports the close to the game.
 */
package `in`.mellavo.admon.multiMediation.placementController.midPuzzleController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.Logger

class MidPuzzleController(private val decisionMaker: MultiMediationDecisionMaker) {

    fun isAnyAdAvailable(): Boolean = decisionMaker.getInterstitialPlacementController().isAnyAdAvailable

    fun showAnyAdAvailable(): Boolean {
        for (adUnitName in decisionMaker.getInterstitialPlacementController().sortedAdUnitNames) {
            if (decisionMaker.checkAndShowAd(adUnitName, 5)) return true
        }
        return false
    }

    fun onAdDisplayed(adUnitName: String) {
        Logger.d("MultiMediation:", "midPuzzleController: onAdDisplayed: $adUnitName")
    }

    fun onAdHidden(adUnitName: String) {
        Logger.d("MultiMediation:", "midPuzzleController: onAdHidden: $adUnitName")
        AdmonMediation.instance.mediationListeners?.onMidPuzzleAdHidden()
    }
}
