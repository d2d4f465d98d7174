/*
 * Tells the callback whether an interstitial can be shown: false until AdmonMediation is
 * initialized, otherwise the answer of the decision maker for the active mode.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.util.Logger

internal suspend fun Mediation.isInterstitialAvailable(callback: (Boolean) -> Unit) {
    if (!AdmonMediation.instance.isInitialized())
    {
        callback(false)
        return
    }

    Logger.d("Mediation:", "isInterstitialAvailable")

    var result = false
    if(getIsMultiMediationEnabled()) {
        // 1 is the interstitial ad type
        result = multiMediationDecisionMaker!!.isAnyAdAvailable(1)
    } else {
        result = singleMediationDecisionMaker!!.isInterstitialAvailable()
    }

    callback(result)
}
