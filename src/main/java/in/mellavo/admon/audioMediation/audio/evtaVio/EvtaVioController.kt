/*
 * Bridges an audio-ad SDK's lifecycle callbacks into the mediation layer. Each callback logs,
 * reports an event under the "evtavio" network through trackAdWithNetwork, and passes state
 * changes to the owning AudioController. The expected order is: initialiseEvtaVioSDK asks the
 * platform to start the SDK, then onSdkInitialized sets isInitialised, and only after that do
 * isAdAvailable, showAd, updateUiVariant, handleActivityState, forceCloseAd and getAvailableCPM
 * act. Availability is read synchronously on Android and through an asynchronous callback
 * elsewhere. Playback starts count back-to-back shows and force-destroy ads once the controller's
 * destroy count is reached.
 */
package `in`.mellavo.admon.audioMediation.audio.evtaVio

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.audioMediation.audio.AudioController
import `in`.mellavo.admon.feature.soundTracking.SoundTracking
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class EvtaVioController(audioController: AudioController) {
    /**
     * Owning controller; every platform call and every view, close and fail hook goes through it.
     */
    private val _audioController: AudioController
    /**
     * Set only by onSdkInitialized and never cleared; it guards every public entry point except
     * the SDK callbacks and updateConsentStatus.
     */
    private var isInitialised = false
    /**
     * Passed to evtaVioShow and reported as the "logo_position" value.
     */
    private var uiVariant = 0
    /**
     * Estimated CPM of the next ad, reset to 0.0 on every playback start so the price of an ad
     * already shown is not reported again.
     */
    private var availableCPM = 0.0
    /**
     * Plays since the last forced destroy, reset to 0 when it reaches getDestroyCount.
     */
    private var numAdShownBackToBack = 0
    /**
     * Set only when evtaVioShow accepts a show; it stays 0 until the first accepted show.
     */
    private var showAttemptAt: Long = 0
    /**
     * Availability for non-Android platforms, written only by onAdAvailabilityRequestCompleted.
     */
    private var isAdAvailableFlag = false
    /**
     * Read only by initialiseEvtaVioSDK, so consent changes after that call do not reach the SDK
     * through this class.
     */
    private var consentGranted = false
    /**
     * Stops isAdAvailable from sending repeated asynchronous availability requests; stop,
     * completion and skip clear it so the next query asks again.
     */
    private var adAvailabilityChecked = false

    init {
        _audioController = audioController
    }

    /**
     * Clears the playing placement, then reports the failure through handleViewFail with false as
     * its last argument, whereas onAdRequestCompleted passes true.
     */
    fun onError(error: String) {
        Logger.d(TAG, "EvtaVio: error: $error")
        _audioController.setPlacementNamePlaying("")
        AdmonMediation.instance.audioMediation
            .trackAdWithNetwork("evtavio", "error", error)
        _audioController.handleViewFail(0, "evtavio", "normal", false)
    }

    /**
     * The init success and a "request" event are tracked back to back.
     */
    fun onSdkInitialized() {
        Logger.d(TAG, "EvtaVio: onSdkInitialized")
        isInitialised = true
        AdmonMediation.instance.audioMediation
            .trackAdWithNetwork("evtavio", "init_callback", "success")
        AdmonMediation.instance.audioMediation
            .trackAdWithNetwork("evtavio", "request", "")
    }

    /**
     * Null arguments fall back to unavailable and 0.0; for example, (true, 2.5f) leaves
     * isAdAvailableFlag true and availableCPM 2.5.
     */
    fun onAdAvailabilityRequestCompleted(available: Boolean?, cpm: Float?) {
        Logger.d(TAG, "EvtaVio: onAdAvailabilityRequestCompleted: $available $cpm")
        isAdAvailableFlag = available ?: false
        availableCPM = (cpm ?: 0f).toDouble()
    }

    fun onAdLoaded(cpm: Float) {
        Logger.d(TAG, "EvtaVio: onAdLoaded: $cpm")
        // For example, 1.5f is reported as "1.5".
        val cpm_str = cpm.toString()
        AdmonMediation.instance.audioMediation
            .trackAdWithNetwork("evtavio", "load", "", cpm_str)
    }

    fun onAdLoadFailed() {
        Logger.d(TAG, "EvtaVio: onAdLoadFailed")
        // The device volume percentage is sent as the event value.
        val volPercentageStr = DeviceUtil.INSTANCE.getDeviceVolumePercentage().toString()
        AdmonMediation.instance.audioMediation
            .trackAdWithNetwork(
                "evtavio",
                "load_fail",
                "fail",
                volPercentageStr
            )
    }

    fun onAdRequestStarted() {
        Logger.d(TAG, "EvtaVio: onAdRequestStarted")
        AdmonMediation.instance.audioMediation
            .trackAdWithNetwork("evtavio", "request", "")
    }

    /**
     * Emits the load, load_status and view_request events, notifies the app listener, then calls
     * handleViewFail with 10 and true. A null CPM is reported as an empty string.
     */
    fun onAdRequestCompleted(cpm: Float?) {
        Logger.d(TAG, "EvtaVio: onAdRequestCompleted $cpm")
        val volPercentageStr = DeviceUtil.INSTANCE.getDeviceVolumePercentage().toString()
        AdmonMediation.instance.audioMediation
            .trackAdWithNetwork(
                "evtavio",
                "load",
                "",
                cpm?.toString() ?: ""
            )
        AdmonMediation.instance.audioMediation
            .trackAdWithNetwork(
                "evtavio",
                "load_status",
                "success",
                volPercentageStr
            )
        AdmonMediation.instance.audioMediation
            .trackAdWithNetwork("evtavio", "view_request", "")
        AdmonMediation.instance.audioMediationListeners?.onAudioAdLoaded()
        _audioController.handleViewFail(10, "evtavio", "normal", true)
    }

    /**
     * After clearing the placement and reporting the failure with the volume percentage, the
     * controller decides whether to retry.
     */
    fun onAdRequestFailed(error: String) {
        Logger.d(TAG, "EvtaVio: onAdRequestFailed: $error")
        _audioController.setPlacementNamePlaying("")
        val volPercentageStr = DeviceUtil.INSTANCE.getDeviceVolumePercentage().toString()
        AdmonMediation.instance.audioMediation
            .trackAdWithNetwork(
                "evtavio",
                "load_fail",
                "fail",
                volPercentageStr
            )
        _audioController.checkAndRetryOnViewFail()
    }

    /**
     * The level and cpm parameters appear only in the log. Only this variant forwards an
     * impression value, and it sends sound-tracking start last.
     */
    fun onAdPlaybackStarted(
        level: Float?,
        cpm: Float?,
        audioAdImpressionDataValue: Float?
    ) {
        Logger.d(
            TAG,
            "EvtaVio: onAdPlaybackStarted (iOS): $cpm $level ${numAdShownBackToBack + 1} ${
                _audioController.getDestroyCount()
            }"
        )
        _audioController.setPlacementNamePlaying("evtavio")
        // If the app is already paused when playback begins, the ad is paused at once;
        // handleActivityState does nothing before initialisation.
        if (AdmonMediation.instance.applicationData.getAppPause()) {
            handleActivityState(false)
        }
        numAdShownBackToBack++
        availableCPM = 0.0
        // With getDestroyCount() of 3, plays one and two leave the counter at 1 and 2, and play
        // three reaches 3, resets it to 0 and force-destroys. A count of 0 or below triggers on
        // every play.
        if (numAdShownBackToBack >= _audioController.getDestroyCount()) {
            numAdShownBackToBack = 0
            _audioController.forceDestroyAds("evtavio")
        }
        _audioController.afterAudioAdView()
        // Time since the last accepted show; if no show was ever accepted, it is measured from 0.
        val showRequestedDelay: String =
            ((MediationUtil.currentTimestamp - showAttemptAt).toString())
        AdmonMediation.instance.audioMediation
            .trackAdWithNetwork(
                "evtavio", "view", "",
                showRequestedDelay
            )
        // Impression revenue is reported only when the SDK supplies a value.
        if (audioAdImpressionDataValue != null) {
            _audioController.onAudioImpressionReceived(
                "evtavio", "",
                "", "",
                audioAdImpressionDataValue.toDouble()
            )
        }
        AdmonMediation.instance.audioMediation
            .trackAdWithNetwork(
                "evtavio",
                "logo_position",
                uiVariant.toString()
            )
        val st: SoundTracking? = AdmonMediation.instance.featureController.soundTrackingFeature
        if (st != null) {
            st.sendTracking("audio", "start")
        }
    }

    /**
     * Follows the same steps as the three-argument variant but reports no impression, and it sends
     * sound-tracking start before afterAudioAdView.
     */
    fun onAdPlaybackStarted() {
        Logger.d(
            TAG,
            "EvtaVio: onAdPlaybackStarted: " + (numAdShownBackToBack + 1) + " " + _audioController.getDestroyCount()
        )
        _audioController.setPlacementNamePlaying("evtavio")
        if (AdmonMediation.instance.applicationData.getAppPause()) {
            handleActivityState(false)
        }
        numAdShownBackToBack++
        availableCPM = 0.0
        if (numAdShownBackToBack >= _audioController.getDestroyCount()) {
            numAdShownBackToBack = 0
            _audioController.forceDestroyAds("evtavio")
        }
        val st: SoundTracking? = AdmonMediation.instance.featureController.soundTrackingFeature
        if (st != null) {
            st.sendTracking("audio", "start")
        }
        _audioController.afterAudioAdView()
        val showRequestedDelay: String =
            ((MediationUtil.currentTimestamp - showAttemptAt).toString())
        AdmonMediation.instance.audioMediation
            .trackAdWithNetwork(
                "evtavio", "view", "",
                showRequestedDelay
            )
        AdmonMediation.instance.audioMediation
            .trackAdWithNetwork(
                "evtavio",
                "logo_position",
                uiVariant.toString()
            )
    }

    /**
     * Only tracked; no controller state changes on resume.
     */
    fun onAdPlaybackResumed() {
        Logger.d(TAG, "EvtaVio: onAdPlaybackResumed")
        AdmonMediation.instance.audioMediation
            .trackAdWithNetwork("evtavio", "resume", "")
    }

    /**
     * Stop, completion and skip each clear the placement, re-arm the availability request and call
     * afterAudioAdClose.
     */
    fun onAdPlaybackStopped() {
        Logger.d(TAG, "EvtaVio: onAdPlaybackStopped")
        _audioController.setPlacementNamePlaying("")
        adAvailabilityChecked = false
        _audioController.afterAudioAdClose()
        AdmonMediation.instance.audioMediation
            .trackAdWithNetwork("evtavio", "stopped", "")
    }

    /**
     * Only completion sends sound-tracking end and tracks a fresh "request" event.
     */
    fun onAdPlaybackCompleted() {
        Logger.d(TAG, "EvtaVio: onAdPlaybackCompleted")
        _audioController.setPlacementNamePlaying("")
        adAvailabilityChecked = false
        val st: SoundTracking? = AdmonMediation.instance.featureController.soundTrackingFeature
        if (st != null) {
            st.sendTracking("audio", "end")
        }
        _audioController.afterAudioAdClose()
        AdmonMediation.instance.audioMediation
            .trackAdWithNetwork("evtavio", "close", "success")
        AdmonMediation.instance.audioMediation
            .trackAdWithNetwork("evtavio", "request", "")
    }

    fun onAdPlaybackSkipped() {
        Logger.d(TAG, "EvtaVio: onAdPlaybackSkipped")
        _audioController.setPlacementNamePlaying("")
        adAvailabilityChecked = false
        _audioController.afterAudioAdClose()
        AdmonMediation.instance.audioMediation
            .trackAdWithNetwork("evtavio", "skipped", "")
    }

    /**
     * The SDK's pause reason is tracked as the event value.
     */
    fun onAdPlaybackPaused(reason: String) {
        Logger.d(TAG, "EvtaVio: onAdPlaybackPaused: $reason")
        AdmonMediation.instance.audioMediation
            .trackAdWithNetwork("evtavio", "pause", reason)
    }

    /**
     * Divides CPM by 1000 to give a per-impression value, so a CPM of 4.0 reports 0.004.
     */
    fun onAdPaid(cpm: Float) {
        Logger.d(TAG, "EvtaVio: onAdPaid: $cpm")
        _audioController.onAudioImpressionReceived(
            "evtavio", "", "",
            "", cpm / 1000.0
        )
    }

    /**
     * Does nothing when already initialised or when the key is invalid. isInitialised is not set
     * here, so repeated calls before onSdkInitialized reach the platform again.
     */
    fun initialiseEvtaVioSDK() {
        Logger.d(TAG, "EvtaVio: initialiseEvtaVioSDK")
        if (isInitialised) {
            return
        }
        if (!MediationUtil.isValidString(GameSpecificUtil.evtaVioApiKey())) {
            return
        }
        _audioController.audioPlatform.evtaVioInitialize(
            GameSpecificUtil.evtaVioApiKey(),
            consentGranted
        )
    }

    /**
     * true resumes the ad and false pauses it; nothing happens before initialisation.
     */
    fun handleActivityState(foreground: Boolean) {
        Logger.d(TAG, "EvtaVio: handleActivityState: $foreground $isInitialised")
        if (!isInitialised) {
            return
        }
        if (foreground) {
            _audioController.audioPlatform.evtaVioResumeAd()
        } else {
            _audioController.audioPlatform.evtaVioPauseAd()
        }
    }

    fun updateConsentStatus(consentGranted: Boolean) {
        this.consentGranted = consentGranted
    }

    /**
     * On Android, the query is synchronous and availableCPM is refreshed only when an ad is
     * available. Elsewhere, the first call starts an asynchronous update and returns the current
     * flag, which may be stale; later calls return the flag without asking again until playback
     * ends.
     */
    fun isAdAvailable(): Boolean {
        if (!isInitialised) {
            return false
        }
        if (MediationUtil.isAndroid()) {
            val isAvailable = _audioController.audioPlatform.evtaVioIsAdAvailable()
            if (isAvailable) {
                availableCPM =
                    _audioController.audioPlatform.evtaVioGetEstimatedCpm().toDouble()
            }
            Logger.d(
                TAG,
                "EvtaVio: isAdAvailable (Android): $isAvailable, CPM: $availableCPM"
            )
            return isAvailable
        } else {
            // Availability is reported asynchronously via onAdAvailabilityRequestCompleted
            if (!adAvailabilityChecked) {
                adAvailabilityChecked = true
                _audioController.audioPlatform.evtaVioUpdateAvailability()
            }
            Logger.d(TAG, "EvtaVio: isAdAvailable (iOS): $isAdAvailableFlag")
            return isAdAvailableFlag
        }
    }

    /**
     * view_request is tracked even if the platform declines the show, but showAttemptAt advances
     * only when evtaVioShow returns true.
     */
    fun showAd() {
        Logger.d(TAG, "EvtaVio: showAd")
        if (!isInitialised) {
            return
        }
        AdmonMediation.instance.audioMediation
            .trackAdWithNetwork("evtavio", "view_request", "")
        if (_audioController.audioPlatform.evtaVioShow(uiVariant)) {
            showAttemptAt = MediationUtil.currentTimestamp
        }
    }

    /**
     * Exceptions from the platform are logged and swallowed.
     */
    fun forceCloseAd() {
        if (!isInitialised) {
            return
        }
        try {
            Logger.d(TAG, "EvtaVio: forceCloseAd: $isInitialised")
            _audioController.audioPlatform.evtaVioForceCloseAd()
        } catch (e: Exception) {
            Logger.e(TAG, "EvtaVio: forceCloseAd:", e)
        }
    }

    /**
     * Calls before initialisation are dropped, so the variant must be set after onSdkInitialized.
     */
    fun updateUiVariant(uiVar: Int) {
        if (!isInitialised) {
            return
        }
        uiVariant = uiVar
    }

    /**
     * Returns 0.0 before initialisation. Otherwise the value comes from isAdAvailable on Android
     * or from the availability callback elsewhere, and is 0.0 right after a playback start.
     */
    fun getAvailableCPM(): Double {
        if (!isInitialised) {
            return 0.0
        }
        Logger.d(TAG, "EvtaVio: getAvailableCPM: $availableCPM")
        return availableCPM
    }

    companion object {
        private const val TAG = "Audio:"
    }
}
