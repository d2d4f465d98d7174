/*
 * Connects the Odeeo audio ad SDK to the mediation layer through one shared object. initialize
 * registers an SDK initialization callback and builds one AdListener, then posts the SDK start to
 * the UI thread. Only after a successful start are the UID token, sync ID and logo ads set up, and
 * then the odeeo controller is told. The consent flag, the UI variant, the listener and the single
 * OdeeoLogo are shared by every method, so show, isAdAvailable, destroy and forceCloseAd do
 * nothing until the logo is initialized. Every SDK ad event is sent on to the odeeo controller
 * through ExecutorUtil.launchState.
 */
package `in`.mellavo.admon.audio.odeeo

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import io.odeeo.sdk.AdListener
import io.odeeo.sdk.AdUnit
import io.odeeo.sdk.OdeeoSDK
import io.odeeo.sdk.callbackData.AdData
import io.odeeo.sdk.callbackData.ImpressionData
import io.odeeo.sdk.common.SdkInitializationListener

object AndroidOdeeoMediation {

    /**
     * Variables
     */
    internal var odeeoListener: AdListener? = null
    /**
     * Set by grantConsent or revokeConsent. The SDK start in initialize is skipped while this is
     * false, so one of the two must be called before the posted UI block runs.
     */
    private var consentChecked = false

    /**
     * Kept from initialize so that destroy(reinit = true) can rebuild the logo ads with the same
     * variant.
     */
    private var uiVariant = 0
    private val odeeoLogoObj = OdeeoLogo()

    /**
     * Consent
     */
    fun grantConsent() {
        consentChecked = true
        // Granting consent turns do-not-sell off, and revoking turns it on. Either call counts as
        // a consent decision.
        OdeeoSDK.setDoNotSell(false)
    }
    fun revokeConsent() {
        consentChecked = true
        OdeeoSDK.setDoNotSell(true)
    }


    /**
     * Initialization
     */
    fun initialize(key: String, uiVariant: Int) {
        /**
         * This helps in updating the logo ads if they get destroyed due to any reason
         * */
        AndroidOdeeoMediation.uiVariant = uiVariant

        // Registered before OdeeoSDK.initialize can run, so the success or failure callback is in
        // place when the SDK reports.
        OdeeoSDK.setOnInitializationListener(object : SdkInitializationListener {
            override fun onInitializationSucceed() {
                /**
                 * UID integration
                 * */
                val token = AdmonMediation.instance.featureController.uidIntegration?.getUidToken("od") ?: ""
                if (MediationUtil.isValidString(token)) {
                    Logger.d("Audio:", "UIDIntegration: Odeeo: UID token set for Odeeo")
                    OdeeoSDK.addCustomAttribute("uidapi.com", token)
                }

                /**
                 * Sync ID
                 * */
                val syncID = AdmonMediation.instance.admonConfig.syncId()
                if (MediationUtil.isValidString(syncID)) {
                    Logger.d("Audio:", "Odeeo: sync id set for Odeeo")
                    OdeeoSDK.setPublisherUserID(syncID)
                }

                /**
                 * Logo ads
                 * */
                val gameId = AdmonMediation.instance.admonConfig.gameId()
                // odeeoListener is already set here, because initAdListener runs inside initialize
                // before the SDK start is posted.
                odeeoLogoObj.initLogoAds(odeeoListener, gameId, uiVariant)

                // The controller is told about success only after the attributes and the logo ads
                // are set up.
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onInitializationFinished()
            }

            override fun onInitializationFailed(errorCode: Int, errorMessage: String) {
                AdmonMediation.instance.audioMediation.audioController.odeeoController.onInitializationFailed(errorCode, errorMessage)
            }
        })

        // Must run before the UI block below, so the listener exists by the time the success
        // callback uses it.
        initAdListener()


        /**
         * Initialize SDK
         * */
        AdmonMediationSettings.instance.activity!!.runOnUiThread {
            // With no prior consent call or an invalid key, the SDK is not started and neither
            // init callback fires.
            if (consentChecked && MediationUtil.isValidString(key)) {
                try {
                    Logger.d("Audio:", "Odeeo: initializing SDK")
                    OdeeoSDK.initialize(AdmonMediationSettings.instance.activity!!, key)
                } catch (e: Exception) {
                    // Errors thrown here are only logged. They do not reach the controller's
                    // onInitializationFailed.
                    Logger.e("Audio:", "\u030cException in initializing Odeeo SDK", e)
                }
            }
        }
    }


    /**
     * Show ads
     */
    fun show() {
        // Does nothing before the logo ads are initialized, or when no activity is set.
        if (odeeoLogoObj.getIsInitialized()) {
            AdmonMediationSettings.instance.activity?.runOnUiThread {
                odeeoLogoObj.showAd()
            }
        }
    }

    /**
     * Check if the ad is available
     */
    fun isAdAvailable(): Boolean {
        if (odeeoLogoObj.getIsInitialized()) {
            return odeeoLogoObj.isAdAvailable()
        }

        return false
    }

    /**
     * Destroy ads
     */
    fun destroy(reinit: Boolean): Boolean {
        // Returns false and changes nothing if the logo was never initialized. Reinit happens only
        // after a successful destroy, using the current game ID and the stored variant.
        if (odeeoLogoObj.getIsInitialized()) {
            val destroyStatus = odeeoLogoObj.destroyAd()

            if (destroyStatus && reinit) {
                odeeoLogoObj.initLogoAds(odeeoListener, AdmonMediation.instance.admonConfig.gameId(), uiVariant)
            }

            return destroyStatus
        }
        return false
    }

    fun isInitialized(): Boolean {
        return odeeoLogoObj.getIsInitialized()
    }

    fun updateLogoAds(variant: Int) {
        // Does nothing when the logo ads were not set up. The variant is passed on but not stored,
        // so a later destroy(reinit = true) still uses the variant given to initialize.
        if (!odeeoLogoObj.getIsInitialized()) return
        val gameId = AdmonMediation.instance.admonConfig.gameId()
        odeeoLogoObj.updateLogoAds(gameId, variant)
    }


    /**
     * force Ad close
     */
    fun forceCloseAd() {
        if (odeeoLogoObj.getIsInitialized()) {
            odeeoLogoObj.forceCloseAd()
        }
    }

    /**
     * Pause and resume ad
     */
    fun pauseAd() {
        // Passed straight to the SDK whether or not initialization has finished.
        OdeeoSDK.onPause()
    }
    fun resumeAd() {
        OdeeoSDK.onResume()
    }


    /**
     * Listeners
     */
    private fun initAdListener() {
        odeeoListener = object : AdListener {
            // Only the eCPM from the ad data is passed on.
            override fun onAvailabilityChanged(flag: Boolean, adData: AdData) {
                ExecutorUtil.launchState({
                    AdmonMediation.instance.audioMediation.audioController.odeeoController.onAvailabilityChanged(flag, adData.ecpm)
                })
            }

            override fun onClick() {
                ExecutorUtil.launchState({
                    AdmonMediation.instance.audioMediation.audioController.odeeoController.onClick()
                })
            }

            // The close reason is dropped, so the controller learns only that the ad closed.
            override fun onClose(adResultData: AdUnit.CloseReason) {
                ExecutorUtil.launchState({
                    AdmonMediation.instance.audioMediation.audioController.odeeoController.onClose()
                })
            }

            override fun onImpression(data: ImpressionData) {
                ExecutorUtil.launchState({
                    // The placement type is passed as its toString text.
                    AdmonMediation.instance.audioMediation.audioController.odeeoController.onImpression(data.placementID, data.placementType.toString(), data.sessionID, data.payableAmount)
                })
            }

            override fun onMute(isEnabled: Boolean) {
                ExecutorUtil.launchState({
                    AdmonMediation.instance.audioMediation.audioController.odeeoController.onMute(isEnabled)
                })
            }

            override fun onPause(pauseReason: AdUnit.StateChangeReason) {
                ExecutorUtil.launchState({
                    AdmonMediation.instance.audioMediation.audioController.odeeoController.onPause(pauseReason.toString())
                })
            }

            override fun onResume(resumeReason: AdUnit.StateChangeReason) {
                ExecutorUtil.launchState({
                    AdmonMediation.instance.audioMediation.audioController.odeeoController.onResume()
                })
            }

            // The reward amount is not passed on.
            override fun onReward(amount: Float) {
                ExecutorUtil.launchState({
                    AdmonMediation.instance.audioMediation.audioController.odeeoController.onReward()
                })
            }

            override fun onRewardedPopupAppear() {
                ExecutorUtil.launchState({
                    AdmonMediation.instance.audioMediation.audioController.odeeoController.onRewardedPopupAppear()
                })
            }

            override fun onRewardedPopupClosed(closeReason: AdUnit.CloseReason) {
                ExecutorUtil.launchState({
                    AdmonMediation.instance.audioMediation.audioController.odeeoController.onRewardedPopupClosed()
                })
            }

            override fun onShow() {
                ExecutorUtil.launchState({
                    AdmonMediation.instance.audioMediation.audioController.odeeoController.onShow()
                })
            }

            // The placement, reason and error details are dropped. The controller gets only the
            // fact that the show failed.
            override fun onShowFailed(
                placementID: String,
                reason: AdUnit.ErrorShowReason,
                error: String?
            ) {
                ExecutorUtil.launchState({
                    AdmonMediation.instance.audioMediation.audioController.odeeoController.onShowFailed()
                })
            }
        }
    }
}
