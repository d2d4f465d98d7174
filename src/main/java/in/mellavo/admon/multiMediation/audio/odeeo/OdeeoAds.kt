/*
 * Odeeo audio ads as multi-mediation source 2: starts the caching variant of the Odeeo SDK through
 * the audio platform, owns the source's audio unit (registered in the decision maker's audio
 * rewarded model) and shows it when an ad is available.
 */
package `in`.mellavo.admon.multiMediation.audio.odeeo

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitAudio
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

object OdeeoAds {
    val adUnit = AdUnitAudio("OD_AUDIO", 6, 6, "odeeo_audio", "audio", 2)

    private val audioPlatform get() = AdmonMediation.instance.audioMediation.audioController.audioPlatform

    fun initialize(): Boolean {
        if (!MediationUtil.isValidString(GameSpecificUtil.odeeoAppKey())) return false
        MultiMediationDecisionMaker.instance.getAudioAdRewardedModel().nameToAdUnitMap[adUnit.name] = adUnit
        if (!getIsSdkInitialized()) {
            audioPlatform.odeeoCachingInitialize(GameSpecificUtil.odeeoAppKey(), 0)
        }
        return true
    }

    fun getIsSdkInitialized(): Boolean = audioPlatform.odeeoCachingIsInitialized()

    fun isAdAvailable(): Boolean = getIsSdkInitialized() && audioPlatform.odeeoAdAvailable()

    fun requestAdUnit(adUnit: AdUnit): Boolean = getIsSdkInitialized()

    fun showAnyAdUnitAvailable(adUnit: AdUnit): Boolean {
        if (!isAdAvailable()) return false
        Logger.d("MultiMediation:", "odeeoAds: showing ${adUnit.name}")
        audioPlatform.odeeoShow()
        return true
    }
}
