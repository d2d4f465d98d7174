/*
 * Runs post-bid startup. It waits the configured delay, restores the request counter, initializes
 * networks, then launches a job that sends the first request five seconds later.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.initializeLaunch(model: PbAdModel) {
    // initDelay is in seconds, e.g. 3 gives 3000 ms; this throws if runtimes is null.
    val initDelay = model.runtimes!!.initDelay * 1000L
    delay(initDelay)

    val requestIdFromSettings = DataBaseHelper.getFromSettings("PB_RID_" + model.mediationAdType)
    if (!requestIdFromSettings.isNullOrEmpty()) {
        model.requestId = requestIdFromSettings.toInt()
    }
    // The day's first session restarts the counter at 1, overriding the stored value.
    if (AdmonMediation.instance.applicationData.sessionNumOfTheDay == 1) {
        model.requestId = 1
    }
    model.initializeNetworks()
    model.networkInitCompleted = true
    Logger.d("PostBid:", model.mediationAdType + ": Network Initialization complete.")

    // The job is launched in the receiver scope, so this function returns without waiting. It
    // sends only if isSessionFirstRequest still holds.
    model.initialRequestWaitJob = launch {
        val timeDiff: Long = 5000L
        delay(timeDiff)
        if (!model.isSessionFirstRequest()) return@launch
        model.sendingFreshRequest = true
        model.checkAndSendPostBidRequest()
        Logger.d("PostBid:", model.mediationAdType + ": Initial request sending to network complete.")
    }
}
