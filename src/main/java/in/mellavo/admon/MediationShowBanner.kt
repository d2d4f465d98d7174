/*
 * Shows a banner through the active mediation mode and passes the result to the callback. An
 * automation setting may block the banner first.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.automation.AutomationData
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

internal suspend fun Mediation.showBanner(callback: (Boolean) -> Unit) {
    if (!AdmonMediation.instance.isInitialized())
    {
        callback(false)
        return
    }

    // While automation runs, the ShowBanner user setting can veto the banner. Any value that
    // isValidString accepts and that is not "1" reports false without showing. A rejected or
    // absent value lets the banner through.
    if (AdmonMediation.instance.isAutomationRunning()) {
        var bannerSetting = AutomationData.instance.getPrimitiveUserData("ShowBanner")
        if (MediationUtil.isValidString(bannerSetting)
            && bannerSetting != "1"
        )
        {
            callback(false)
            return
        }
    }

    Logger.d("Mediation:", "showBanner")

    var result = false

    if(!getIsMultiMediationEnabled()) {
        result = singleMediationDecisionMaker!!.showBanner()
    } else {
        // 2 is the banner ad type
        result = multiMediationDecisionMaker!!.showAnyAdAvailable(2)
    }

    callback(result)
}
