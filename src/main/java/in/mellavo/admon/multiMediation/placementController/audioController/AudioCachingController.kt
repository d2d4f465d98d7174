/*
 * Audio placement (game placement 6) as a mediation source: starts the audio sources (Odeeo 2,
 * EvtaVio 7) through the decision maker and shows the first audio ad that is available.
 */
package `in`.mellavo.admon.multiMediation.placementController.audioController

import `in`.mellavo.admon.mediation.MediationDecisionMaker
import `in`.mellavo.admon.multiMediation.audio.evtaVioAds.EvtaVioAds
import `in`.mellavo.admon.multiMediation.audio.odeeo.OdeeoAds
import `in`.mellavo.admon.util.Logger

class AudioCachingController(private val decisionMaker: MediationDecisionMaker) {

    suspend fun initialize() {
        Logger.d("MultiMediation:", "audioCachingController: initialize")
        decisionMaker.initMediation(2)
        decisionMaker.initMediation(7)
    }

    /** (available, source of the available ad or -1). */
    fun isAnyAdAvailable(): Pair<Boolean, Int> = when {
        OdeeoAds.isAdAvailable() -> Pair(true, 2)
        EvtaVioAds.isAdAvailable() -> Pair(true, 7)
        else -> Pair(false, -1)
    }

    fun showAnyAdAvailable(): Boolean {
        val adUnit = when (isAnyAdAvailable().second) {
            2 -> OdeeoAds.adUnit
            7 -> EvtaVioAds.adUnit
            else -> return false
        }
        return decisionMaker.checkAndShowAd(adUnit.name, 6)
    }
}
