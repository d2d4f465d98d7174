/*
 * Shows a mid-puzzle ad through the active mediation mode and tells the callback whether it was
 * shown.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.util.Logger

internal suspend fun Mediation.showMidPuzzleAds(callback: (Boolean) -> Unit) {
    if (!AdmonMediation.instance.isInitialized())
    {
        // This uses the same log prefix as isMidPuzzleAdAvailable, so both uninitialized cases can
        // be traced together.
        Logger.d("Mediation:", "MidPuzzleAds: AdmonMediation not initialized")
        callback(false)
        return
    }

    Logger.d("Mediation:", "showMidPuzzleAds")
    var result = false
    if(!getIsMultiMediationEnabled()) {
        result = singleMediationDecisionMaker!!.showMidPuzzleAd()
    } else {
        // 5 is the mid-puzzle ad type
        result = multiMediationDecisionMaker!!.showAnyAdAvailable(5)
    }

    callback(result)
}
