/*
 * Shows a rewarded video: it returns false through the callback before mediation is initialized,
 * stores the trigger data, asks the active decision maker to show, and increments the
 * rewarded-video counters only when a show succeeded.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.util.Logger

internal suspend fun Mediation.rewardedVideoSuspend(callback: (Boolean) -> Unit, data: String) {
    if (!AdmonMediation.getInstance().isInitialized) {
        callback(false)
        return
    }
    Logger.d("Mediation:", "showRewardedVideo - data: $data")
    val admonMediation = AdmonMediation.getInstance()
    admonMediation.featureController.rewardedVideoFeatureController.setRvTriggerParameters(data)
    // Only one decision maker is consulted, and the !! throws if the one for the current mode is
    // null.
    val areAdAvailable: Boolean = if (!getIsMultiMediationEnabled()) {
        singleMediationDecisionMaker!!.showRewardedVideo()
    } else {
        // 3 is the rewarded ad type
        multiMediationDecisionMaker!!.showAnyAdAvailable(3)
    }
    if (areAdAvailable) {
        AdmonMediation.getInstance().applicationData.incrementCapRVCount()
        AdmonMediation.getInstance().applicationData.incrementSessionRVWatched()
    }
    callback(areAdAvailable)
}
