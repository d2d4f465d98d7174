/*
 * Decides when an audio ad plays and through which network. initialize loads the audio runtime
 * (AudioFeatureController) and, when the user is eligible, starts the network it names: Odeeo or
 * EvtaVio. A screen change to a trigger screen and a word clear on one ask for an ad; it is shown
 * only when none is playing and every rule passes, checked in the order of the audio tracking
 * priority table: sound on, a UI variant that does not overlap the grid, the puzzle gap, the audio
 * and opt-out cooldowns, the per-puzzle limit and the network's availability. The first failing
 * rule is tracked as "ad_trigger" with its reason. Leaving for a screen that neither triggers nor
 * continues audio closes the playing ad. Views and closes update the counters and tell the host;
 * impressions are tracked and handed to the historical client.
 */
package `in`.mellavo.admon.audioMediation.audio

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AudioPlatform
import `in`.mellavo.admon.audioMediation.audio.evtaVio.EvtaVioController
import `in`.mellavo.admon.audioMediation.audio.odeeo.OdeeoController
import `in`.mellavo.admon.constants.AudioConstants
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.getAudioPlatform
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

class AudioController {
    val audioPlatform: AudioPlatform = getAudioPlatform()
    val audioFeatureController = AudioFeatureController()
    val evtaVioController = EvtaVioController(this)
    val odeeoController = OdeeoController(this)

    private var isEligible = false
    private var placementNamePlaying = ""
    private var uiVariant = 0
    private var uiVariantOnWords = -1
    /**
     * Foreground seconds since the last close, up to the latest resume; see getTimeSinceLastAudio.
     */
    private var timeSinceLastAudio = 0L
    /**
     * The close and opt-out times are kept in ApplicationData, so their cooldowns outlast the launch.
     */
    private val lastAudioCloseAt: Long
        get() = AdmonMediation.instance.applicationData.getLastAudioCloseTime()
    private val optOutAt: Long
        get() = AdmonMediation.instance.applicationData.getLastAudioOptOutTime()
    private var retriedOnViewFail = false
    private var viewFailCheck: Job? = null

    private val networkName: String
        get() = if (audioFeatureController.network == AudioConstants.AD_AUDIO_AD_NETWORK_TYPE_EVTAVIO)
            AudioConstants.AD_AUDIO_AD_NETWORK_EVTAVIO else AudioConstants.AD_AUDIO_AD_NETWORK_ODEEO

    fun getSessionData(data: JsonObject): JsonObject {
        return audioFeatureController.getSessionData(data)
    }

    fun initialize(consentGranted: Boolean) {
        audioFeatureController.initialize()
        isEligible = audioFeatureController.audioSurfacingEligibility
        Logger.d("Audio:", "AudioController: initialize: eligible $isEligible, network ${audioFeatureController.network}")
        if (!isEligible) return
        uiVariant = getAllowedUiVariants().firstOrNull() ?: 0
        when (audioFeatureController.network) {
            AudioConstants.AD_AUDIO_AD_NETWORK_TYPE_ODEEO -> {
                odeeoController.updateConsentStatus(consentGranted)
                odeeoController.updateOdeeoAdsEligibility(true, uiVariant)
            }
            AudioConstants.AD_AUDIO_AD_NETWORK_TYPE_EVTAVIO -> {
                evtaVioController.updateConsentStatus(consentGranted)
                evtaVioController.initialiseEvtaVioSDK()
            }
        }
        AdmonMediation.instance.audioMediationListeners?.updateAudioAdsGameSideRuntime(audioFeatureController.runtime)
    }

    fun getAudioAdsEligibility(): Boolean {
        return isEligible
    }

    fun handleActivityState(foreground: Boolean) {
        odeeoController.handleActivityState(foreground)
        evtaVioController.handleActivityState(foreground)
    }

    /**
     * A cleared puzzle opens a new one: its seen count starts over and the puzzle gap grows by one.
     */
    fun resetAudioAdsParams() {
        val data = AdmonMediation.instance.audioMediation.audioMediationData ?: return
        data.numAudioSeenOnAPuzzle = 0
        data.audioAdPuzzleGap = data.audioAdPuzzleGap + 1
    }

    fun onScreenChange(placementId: Int, placementIdOnWords: Int) {
        val config = AdmonMediation.instance.admonConfig
        val screen = AdmonMediation.instance.applicationData.screen
        val isTriggerScreen = screen in config.audioTriggerScreens
        uiVariantOnWords = placementIdOnWords
        if (placementNamePlaying.isNotEmpty() && !isTriggerScreen && screen !in config.audioContinueScreens) {
            forceCloseAd()
        }
        if (isTriggerScreen) {
            checkAndShowAd(placementId)
        }
    }

    /**
     * A word clear without its own variant uses the one the last screen change gave for words.
     */
    fun onWordClear(placementIdOnWords: Int) {
        if (AdmonMediation.instance.applicationData.screen !in AdmonMediation.instance.admonConfig.audioTriggerScreens) return
        checkAndShowAd(if (placementIdOnWords > 0) placementIdOnWords else uiVariantOnWords)
    }

    fun setIsAudioAdCanceledByUser() {
        AdmonMediation.instance.applicationData.setLastAudioOptOutTime()
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(networkName, "user_opt_out", placementNamePlaying)
        forceCloseAd()
    }

    private fun getAllowedUiVariants(): List<Int> {
        return GameSpecificUtil.audioAdUi().split(":").mapNotNull { it.trim().toIntOrNull() }
    }

    private fun isAdAvailable(): Boolean {
        return if (networkName == AudioConstants.AD_AUDIO_AD_NETWORK_EVTAVIO) evtaVioController.isAdAvailable()
        else odeeoController.isAdAvailable()
    }

    /**
     * The reason the rules hold an ad back, or "" when it may be shown.
     */
    internal fun getHoldBackReason(variant: Int): String {
        val rules = audioFeatureController
        val data = AdmonMediation.instance.audioMediation.audioMediationData!!
        val now = MediationUtil.currentTimestamp
        return when {
            DeviceUtil.INSTANCE.getDeviceVolumePercentage() <= 0 -> "sound_not_on"
            variant !in getAllowedUiVariants() -> "grid_cell_overlap"
            AdmonMediation.instance.applicationData.getPuzzle() < rules.startPuzzle ||
                    data.audioAdPuzzleGap < rules.puzzleGap -> "puzzle_gap_limit"
            getTimeSinceLastAudio() < rules.cooldown ||
                    (optOutAt > 0 && now - optOutAt < rules.optOutCooldown) -> "audio_ad_cooldown"
            data.numAudioSeenOnAPuzzle >= rules.adsPerPuzzle -> "audio_ads_seen_limit"
            !isAdAvailable() -> "ad_not_available"
            else -> ""
        }
    }

    private fun checkAndShowAd(variant: Int) {
        if (placementNamePlaying.isNotEmpty()) return
        val reason = getHoldBackReason(variant)
        Logger.d("Audio:", "AudioController: checkAndShowAd: variant $variant, reason '$reason'")
        if (reason.isNotEmpty()) {
            AdmonMediation.instance.audioMediation.trackAdWithNetwork(networkName, "ad_trigger", reason)
            return
        }
        uiVariant = variant
        retriedOnViewFail = false
        showAd()
    }

    private fun showAd() {
        if (networkName == AudioConstants.AD_AUDIO_AD_NETWORK_EVTAVIO) {
            evtaVioController.updateUiVariant(uiVariant)
            evtaVioController.showAd()
        } else {
            odeeoController.updateUiVariant(uiVariant)
            odeeoController.showAd()
        }
    }

    private fun forceCloseAd() {
        when (placementNamePlaying) {
            AudioConstants.AD_AUDIO_AD_NETWORK_ODEEO -> odeeoController.forceCloseAd()
            AudioConstants.AD_AUDIO_AD_NETWORK_EVTAVIO -> evtaVioController.forceCloseAd()
        }
    }

    fun setPlacementNamePlaying(name: String) {
        placementNamePlaying = name
    }

    /**
     * After delaySeconds, a show that has not started playing on network counts as a view fail,
     * tracked with failType; with retry the ad is asked for once more. An ad viewed since the call
     * has played, even when it has been closed, cancelled or skipped since.
     */
    fun handleViewFail(delaySeconds: Int, network: String, failType: String, retry: Boolean) {
        viewFailCheck?.cancel()
        val armedAt = MediationUtil.currentTimestamp
        viewFailCheck = ExecutorUtil.launchState({
            delay(delaySeconds * 1000L)
            if (placementNamePlaying == network || AdmonMediation.instance.applicationData.getLastAudioViewTime() >= armedAt) return@launchState
            AdmonMediation.instance.audioMediation.trackAdWithNetwork(network, "view_fail", failType)
            if (retry) checkAndRetryOnViewFail()
        })
    }

    fun checkAndRetryOnViewFail() {
        if (retriedOnViewFail || placementNamePlaying.isNotEmpty()) return
        retriedOnViewFail = true
        if (isAdAvailable()) showAd()
    }

    fun getDestroyCount(): Int {
        return audioFeatureController.destroyCount
    }

    /**
     * Rebuilds the Odeeo icon ad once network has played the runtime's number of ads in a row.
     */
    fun forceDestroyAds(network: String) {
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(network, "ad_destroy", "force")
        odeeoController.destroyAd(true)
    }

    fun afterAudioAdView() {
        AdmonMediation.instance.applicationData.setLastAudioViewTime()
        AdmonMediation.instance.audioMediation.audioMediationData?.let {
            it.numAudioSeenOnAPuzzle = it.numAudioSeenOnAPuzzle + 1
            it.audioAdPuzzleGap = 0
        }
        AdmonMediation.instance.audioMediationListeners?.onAudioAdDisplayed()
        AdmonMediation.instance.audioMediationListeners?.showAudioAdToasterOnStart(audioFeatureController.optOutCooldown, uiVariant)
    }

    fun afterAudioAdClose() {
        AdmonMediation.instance.applicationData.setLastAudioCloseTime()
        timeSinceLastAudio = 0
        AdmonMediation.instance.audioMediationListeners?.onAudioAdClosed()
        AdmonMediation.instance.audioMediationListeners?.showAudioAdToasterOnEnd(uiVariant)
    }

    fun onAudioImpressionReceived(network: String, placementId: String, adType: String, sessionId: String, revenue: Double) {
        AdmonMediation.instance.audioMediation.trackILRDWithNetwork(network, placementId, adType, sessionId, revenue)
        // Mediation sources as MultiMediationDecisionMaker numbers them: 2 Odeeo, 7 EvtaVio.
        val source = if (network == AudioConstants.AD_AUDIO_AD_NETWORK_EVTAVIO) 7 else MediationConstants.AD_MEDIATION_SOURCE_ODEEO
        AdmonMediation.instance.featureController.onAudioImpressionReceived(network, revenue, source)
    }

    private fun getLastAppResumeTime(): Long {
        return try {
            if (DataBaseHelper.instance.isInitialized) DataBaseHelper.instance.primitiveSettings.getLong("last_app_resume_time", 0L) else 0L
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Foreground seconds since the last audio ad closed: the time kept from earlier sessions plus
     * the time since the later of the last resume and the close. With no close yet it is the
     * current timestamp itself, which passes every cooldown.
     */
    fun getTimeSinceLastAudio(): Long {
        val now = MediationUtil.currentTimestamp
        if (lastAudioCloseAt == 0L) return now
        return timeSinceLastAudio + now - maxOf(getLastAppResumeTime(), lastAudioCloseAt)
    }

    /**
     * On pause, keeps the foreground time of the session that ends, counted from the later of its
     * resume and the last close.
     */
    fun updateTimeSinceLastCloseOfEligibleAds() {
        if (lastAudioCloseAt == 0L) return
        val lastAppPauseTime = DataBaseHelper.instance.primitiveSettings.getLong("last_app_pause_time", 0L)
        val span = lastAppPauseTime - maxOf(getLastAppResumeTime(), lastAudioCloseAt)
        if (span > 0) timeSinceLastAudio += span
    }
}
