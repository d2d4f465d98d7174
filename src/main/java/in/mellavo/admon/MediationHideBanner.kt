/*
 * Hides the banner through whichever mediation mode is active and passes the outcome to the
 * callback, which gets false before initialization.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.util.Logger

internal suspend fun Mediation.hideBanner(callback: (Boolean) -> Unit) {
    if (!AdmonMediation.instance.isInitialized())
    {
        callback(false)
        return
    }

    Logger.d("Mediation:", "hideBanner")

    var result = false
    if(getIsMultiMediationEnabled()) {
        // In multi-mediation, hiding goes through the banner placement controller instead of a
        // per-type ad call.
        result = multiMediationDecisionMaker!!.bannerPlacementController.hideBanner(true)
    } else {
        result = singleMediationDecisionMaker!!.hideBanner()
    }

    callback(result)
}
