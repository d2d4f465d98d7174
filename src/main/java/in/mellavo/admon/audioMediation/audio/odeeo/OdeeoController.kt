/*
 * Connects the Odeeo audio ad network to the mediation layer. It records eligibility, consent and
 * initialization state, forwards commands to audioPlatform, and turns platform callbacks into
 * tracking events and AudioController updates. Initialization starts only from
 * updateOdeeoAdsEligibility, through grantConsent or revokeConsent, and only after
 * updateConsentStatus has run. onInitializationFinished then sets isInitialized, which gates
 * showing, destroying, pausing, availability and variant updates. showAd stamps showAttemptAt so
 * that onShow can report the elapsed time.
 */
package `in`.mellavo.admon.audioMediation.audio.odeeo

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.audioMediation.audio.AudioController
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class OdeeoController(private val audioController: AudioController) {

    /**
     * Set only by the two initialization callbacks, and cleared when eligibility is withdrawn.
     * initializePlayOnSDK never sets it, so a pending initialization can be requested again.
     */
    private var isInitialized: Boolean = false
    private var cpm = 0.0
    private var consentGranted = false
    private var consentChecked = false
    private var isEligible = false
    private var uiVariant = 0
    /**
     * Stays 0 until the first showAd. An onShow before that reports the raw current timestamp as
     * its load time.
     */
    private var showAttemptAt: Long = 0
    /**
     * The consent call always reaches the platform, even when the network is ineligible or already
     * initialized.
     */
    private fun grantConsent() {
        audioController.audioPlatform.odeeoGrantConsent()
        if (isEligible && !isInitialized) {
            initializePlayOnSDK()
        }
    }

    private fun initializePlayOnSDK() {
        Logger.d("Audio:", "Odeeo: Odeeo initialize call: $isEligible $isInitialized")
        // After a successful initialization, further calls do nothing, so consent changes never
        // re-initialize.
        if (!isEligible || isInitialized) {
            return
        }
        // An invalid app key skips initialization silently and tracks no event.
        if (!MediationUtil.isValidString(GameSpecificUtil.odeeoAppKey())) {
            return
        }

        // Only whether consent was reported matters here. Granted and revoked consent both lead to
        // the initialize call.
        if (consentChecked) {
            audioController.audioPlatform.odeeoInitialize(
                GameSpecificUtil.odeeoAppKey(),
                uiVariant
            )
        }
    }

    /**
     * Same as grantConsent, except that revocation is sent to the platform before the
     * initialization attempt.
     */
    private fun revokeConsent() {
        audioController.audioPlatform.odeeoRevokeConsent()
        if (isEligible && !isInitialized) {
            initializePlayOnSDK()
        }
    }


    fun destroyAd(force: Boolean) {
        if (isInitialized) {
            val success = audioController.audioPlatform.odeeoDestroyAd(force)
            Logger.d("Audio:", "Odeeo: destroyAd; $success")
            // The "ad_destroy" event is tracked only when the platform reports the destroy
            // succeeded.
            if (success) {
                AdmonMediation.instance.audioMediation.trackAdWithNetwork(
                    "odeeo",
                    "ad_destroy",
                    ""
                )
            }
        }

    }

    fun forceCloseAd() {
        if (isInitialized) {
            Logger.d("Audio:", "Odeeo: forceCloseAd")
            audioController.audioPlatform.odeeoForceCloseAd()
        }
    }

    // Uses the reported CPM when the mediation logic switch is 1, otherwise the scaled historical average.
    suspend fun getExpectedCpm(): Double {
        // The average revenue per impression is scaled to a per-thousand figure. For example, an
        // average of 0.002 becomes 2.0, and a multiplier of 1.5 then gives 3.0.
        val sixHoursAvgCpm =
            AdmonMediation.instance.featureController.historicalClientFeature.getAverageRevenueOfLastNImpressions(
                6,
                audioController.audioFeatureController.audioMediatedLayer.impsCountForOdeeo
            ) * 1000
        val price =
            audioController.audioFeatureController.audioMediatedLayer.odeeoCPMMultiplier * sixHoursAvgCpm

        // Only the historical branch is clamped at zero. The reported cpm is returned unchanged,
        // so it may be negative.
        return  if (audioController.audioFeatureController.audioMediatedLayer.mediationLogicSwitch == 1) {
            cpm
        } else Math.max(
            0.0,
            price
        )
    }

    fun handleActivityState(resume: Boolean) {
        Logger.d("Audio:", "Odeeo: handleActivityState: $resume $isInitialized")
        // Pause and resume are ignored until initialization finishes.
        if (!isInitialized) {
            return
        }
        if (resume) {
            audioController.audioPlatform.odeeoResumeAd()
        } else {
            audioController.audioPlatform.odeeoPauseAd()
        }
    }

    fun isAdAvailable(): Boolean {
        if (isInitialized) {
            val status = audioController.audioPlatform.odeeoAdAvailable()
            Logger.d("Audio:", "Odeeo: isAdAvailable: " + status)
            return status
        } else {
            return false
        }
    }

    suspend fun onAvailabilityChanged(
        available: Boolean,
        cpm: Double
    ) {

        Logger.d("Audio:", "Odeeo: onAvailabilityChanged $available $cpm")
        // Stored before getExpectedCpm runs, so that the switch-1 branch returns this callback's
        // value.
        this.cpm = cpm
        val volume = DeviceUtil.INSTANCE.getDeviceVolumePercentage();
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "odeeo",
            "load",
            "",
            getExpectedCpm().toString()
        )
        // Tracking happens in this order: first "load" with the expected CPM, then the load
        // outcome with the device volume. Listeners are told a load happened even when available
        // is false.
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "odeeo",
            if (available) "load_status" else "load_fail",
            if (available) "success" else "fail",
            volume.toString()
        )
        AdmonMediation.instance.audioMediationListeners?.onAudioAdLoaded()


    }

    fun onClick() {
        Logger.d("Audio:", "Odeeo: onClick")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "odeeo",
            "click",
            ""
        )
    }

    fun onClose() {
        Logger.d("Audio:", "Odeeo: onClose")
        // The playing placement is cleared here and set to "odeeo" in onShow.
        audioController.afterAudioAdClose()
        audioController.setPlacementNamePlaying("")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "odeeo",
            "close",
            "success"
        )
        // A "request" event is tracked after every close, just as after a successful
        // initialization.
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "odeeo",
            "request",
            ""
        )
        val sound_tracking_feature =
            AdmonMediation.instance.featureController.soundTrackingFeature
        sound_tracking_feature?.sendTracking("audio", "end");
    }

    fun onImpression(
        placementId: String,
        adType: String,
        sessionId: String,
        revenue: Double
    ) {
        Logger.d(
            "Audio:",
            "Odeeo: onImpression $adType $placementId $revenue $sessionId"
        )
        // Revenue and identifiers pass through unchanged, tagged with the "odeeo" network name.
        audioController.onAudioImpressionReceived("odeeo", placementId, adType, sessionId, revenue)
    }

    fun onInitializationFailed(errorCode: Int, errorMessage: String) {
        Logger.d("Audio:", "Odeeo: Odeeo initialized failed $errorCode $errorMessage")
        // A failure after an earlier success also clears the flag, which blocks showAd and the
        // other gated calls.
        isInitialized = false
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "odeeo",
            "init_callback",
            "fail"
        )

    }

    fun onInitializationFinished() {
        Logger.d("Audio:", "Odeeo: Odeeo initialized successfully")
        // Only this callback opens the gate checked by showAd, destroyAd, forceCloseAd,
        // isAdAvailable and updateUiVariant.
        isInitialized = true
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "odeeo",
            "init_callback",
            "success"
        )
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "odeeo",
            "request",
            ""
        )


    }

    fun onMute(muted: Boolean) {
        Logger.d("Audio:", "Odeeo: onMute")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "odeeo",
            "mute",
            muted.toString()
        )
    }

    fun onPause(pauseReason: String) {
        Logger.d("Audio:", "Odeeo: onPause")
        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "odeeo",
            "pause",
            pauseReason
        )
    }

    fun onResume() {
        Logger.d("Audio:", "Odeeo: onResume")

        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "odeeo",
            "resume",
            ""
        )

    }

    /**
     * The reward and rewarded-popup callbacks only log. They trigger no tracking and no controller
     * update.
     */
    fun onReward() {
        Logger.d("Audio:", "Odeeo: onReward")

    }

    fun onRewardedPopupAppear() {
        Logger.d("Audio:", "Odeeo: onRewardedPopupAppear")
    }

    fun onRewardedPopupClosed() {
        Logger.d("Audio:", "Odeeo: onRewardedPopupClosed")
    }

    fun onShow() {
        Logger.d("Audio:", "Odeeo: onShow")
        audioController.afterAudioAdView()
        audioController.setPlacementNamePlaying("odeeo")
        // The elapsed time comes from showAd's stamp. For example, a stamp of 1000 and a current
        // time of 1750 give "750".
        val loadTime = "" + (MediationUtil.currentTimestamp - showAttemptAt)

        AdmonMediation.instance.audioMediation.trackAdWithNetwork(
            "odeeo",
            "view",
            "",
            loadTime
        )
        val sound_tracking_feature =
            AdmonMediation.instance.featureController.soundTrackingFeature
        sound_tracking_feature?.sendTracking("audio", "start");
    }

    fun onShowFailed() {
        Logger.d("Audio:", "Odeeo: onShowFailed")
        // Reports failure with 0, where showAd passes 10 to the same handler.
        audioController.handleViewFail(0, "odeeo", "normal", true)
    }

    fun showAd() {
        if (isInitialized) {
            Logger.d("Audio:", "Odeeo: showAd")
            AdmonMediation.instance.audioMediation.trackAdWithNetwork(
                "odeeo",
                "view_request",
                ""
            )
            // The stamp is taken before odeeoShow, so onShow finds it set even if the platform
            // calls back right away.
            showAttemptAt = MediationUtil.currentTimestamp

            audioController.audioPlatform.odeeoShow()
            // Called right after every show request, whatever the show's outcome.
            audioController.handleViewFail(10, "odeeo", "normal", true)
            AdmonMediation.instance.audioMediation.trackAdWithNetwork(
                "odeeo",
                "logo_position",
                uiVariant.toString()
            )
        }
    }

    /**
     * Only records consent and triggers nothing. It must run before updateOdeeoAdsEligibility for
     * initialization to be attempted.
     */
    fun updateConsentStatus(consentGranted: Boolean) {
        consentChecked = true
        this.consentGranted = consentGranted
    }

    fun updateOdeeoAdsEligibility(isEligible: Boolean, uiVariant: Int) {
        this.isEligible = isEligible
        this.uiVariant = uiVariant

        if (isEligible) {
            // If consent has not been checked yet, neither branch runs, and no initialization
            // happens until eligibility is sent again.
            if (consentChecked && consentGranted) {
                grantConsent()
            } else if (consentChecked) {
                revokeConsent()
            }
        } else {
            // Ineligibility only clears the local flag. Nothing is sent to the platform.
            isInitialized = false
        }
    }

    fun updateUiVariant(uiVariant: Int) {
        // Before initialization the new variant is dropped. The stored value from the eligibility
        // update is kept for the initialize call.
        if (!isInitialized) {
            return
        }
        // The platform is contacted only when the variant actually changes.
        if (this.uiVariant != uiVariant) {
            this.uiVariant = uiVariant
            audioController.audioPlatform.odeeoUpdateVariant(this.uiVariant)
        }
    }

}
