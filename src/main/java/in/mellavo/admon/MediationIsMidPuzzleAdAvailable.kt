/*
 * Tells the callback whether a mid-puzzle ad can be shown, asking the single or multi decision
 * maker depending on the active mode.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.util.Logger

internal suspend fun Mediation.isMidPuzzleAdAvailable(callback: (Boolean) -> Unit) {
    if (!AdmonMediation.instance.isInitialized())
    {
        // Unlike most availability checks, this logs the uninitialized case, using the
        // MidPuzzleAds prefix that showMidPuzzleAds also uses.
        Logger.d("Mediation:", "MidPuzzleAds: AdmonMediation not initialized")
        callback(false)
        return
    }

    Logger.d("Mediation:", "isMidPuzzleAdAvailable")

    var result = false
    if(getIsMultiMediationEnabled()) {
        // 5 is the mid-puzzle ad type
        result = multiMediationDecisionMaker!!.isAnyAdAvailable(5)
    } else {
        result = singleMediationDecisionMaker!!.isMidPuzzleAdAvailable()
    }

    callback(result)
}
