/*
 * Tells the callback whether a rewarded video can be shown, returning false before initialization
 * and otherwise asking the active mode's decision maker.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.util.Logger

internal suspend fun Mediation.isRewardedVideoAvailable(callback: (Boolean) -> Unit) {
    if (!AdmonMediation.instance.isInitialized())
    {
        callback(false)
        return
    }

    Logger.d("Mediation:", "isRewardedVideoAvailable")

    var result = false
    if(getIsMultiMediationEnabled()) {
        // 3 is the rewarded video ad type
        result = multiMediationDecisionMaker!!.isAnyAdAvailable(3)
    } else {
        // Each mode's decision maker must be non-null here, because the !! throws instead of
        // returning false.
        result = singleMediationDecisionMaker!!.isRewardedVideoAvailable()
    }

    callback(result)
}
