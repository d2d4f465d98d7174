/*
 * EvtaVio audio ads as multi-mediation source 7: starts the caching variant of the EvtaVio SDK
 * through the audio platform, owns the source's audio unit (registered in the decision maker's
 * audio rewarded model) and shows it when an ad is available.
 */
package `in`.mellavo.admon.multiMediation.audio.evtaVioAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitAudio
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

object EvtaVioAds {
    val adUnit = AdUnitAudio("EV_AUDIO", 6, 6, "evtavio_audio", "audio", 7)
    private var isSdkInitialized = false

    private val audioPlatform get() = AdmonMediation.instance.audioMediation.audioController.audioPlatform

    fun initialize(): Boolean {
        if (!MediationUtil.isValidString(GameSpecificUtil.evtaVioApiKey())) return false
        MultiMediationDecisionMaker.instance.getAudioAdRewardedModel().nameToAdUnitMap[adUnit.name] = adUnit
        if (!isSdkInitialized) {
            audioPlatform.evtaVioCachingInitialize(
                GameSpecificUtil.evtaVioApiKey(),
                AdmonMediation.instance.mediation.getConsentStatus()
            )
            isSdkInitialized = true
        }
        return true
    }

    fun getIsSdkInitialized(): Boolean = isSdkInitialized

    fun isAdAvailable(): Boolean = isSdkInitialized && audioPlatform.evtaVioIsAdAvailable()

    fun requestAdUnit(adUnit: AdUnit): Boolean {
        if (!isSdkInitialized) return false
        audioPlatform.evtaVioUpdateAvailability()
        return true
    }

    fun showAnyAdUnitAvailable(adUnit: AdUnit): Boolean {
        if (!isAdAvailable()) return false
        Logger.d("MultiMediation:", "evtaVioAds: showing ${adUnit.name}")
        return audioPlatform.evtaVioShow(0)
    }
}
