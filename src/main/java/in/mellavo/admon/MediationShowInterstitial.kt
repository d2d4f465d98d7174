/*
 * Shows an interstitial through the single or multi mediation path and passes the boolean outcome
 * to the callback.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.util.Logger

internal suspend fun Mediation.showInterstitial(callback: (Boolean) -> Unit) {
    if (!AdmonMediation.instance.isInitialized())
    {
        callback(false)
        return
    }

    Logger.d("Mediation:", "showInterstitial")
    var result = false
    if(!getIsMultiMediationEnabled()) {
        result = singleMediationDecisionMaker!!.showInterstitial()
    } else {
        // 1 is the interstitial ad type
        result = multiMediationDecisionMaker!!.showAnyAdAvailable(1)
    }

    // False here covers both an uninitialized SDK and a show that the decision maker refused.
    callback(result)
}
