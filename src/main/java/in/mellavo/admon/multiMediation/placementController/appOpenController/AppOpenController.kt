/*
 * App open placement (game placement 4) of multi-mediation: reports the close of an app open ad
 * to the game.
 */
package `in`.mellavo.admon.multiMediation.placementController.appOpenController

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger

class AppOpenController {
    fun onAdDisplayed() {
        Logger.d("MultiMediation:", "appOpenController: onAdDisplayed")
    }

    fun onAdHidden() {
        AdmonMediation.instance.mediationListeners?.onAppOpenAdHidden()
    }
}
