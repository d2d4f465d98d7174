/*
 * Wires the audio ad feature into the app's lifecycle and game events and sends its analytics.
 * initialize must run first. If the audio feature flag is off, it returns before setting
 * isInitialized, and every event handler then returns at once. After that, each handler also
 * checks audioController.getAudioAdsEligibility() before passing the event on. The tracking
 * helpers all write to the "ad_tracking_audio" or "audio_ilrd" event through TrackingManager.
 */
package `in`.mellavo.admon.audioMediation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.audioMediation.audio.AudioController
import `in`.mellavo.admon.data.AudioMediationData
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.tracking.TrackingManager

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class AudioMediation {

    /**
     * Assigned in initialize before isInitialized becomes true, so the !! in onAppPause cannot hit
     * a null once the initialized check passes.
     */
    var audioMediationData: AudioMediationData? = null
    /**
     * Stays false when the audio feature flag is off, which turns every handler below into a
     * no-op.
     */
    var isInitialized = false

    val audioController = AudioController()


    //region Analytics sending
    fun trackAd(c: String, o: String, f: String, g: String, s: String) {
        // Short form of the six-argument trackAd below, with the second field fixed to "audio".
        TrackingManager.instance.track("ad_tracking_audio", "audio", c, o, f, g, s)
    }

    fun trackAdWithNetwork(network: String, c: String, f: String) {
        // Fills the fourth field with screen and puzzle joined by "@" (screen "game", puzzle "7"
        // gives "game@7") and puts the network in the sixth field. The last field is empty.
        TrackingManager.instance.track(
            "ad_tracking_audio",
            "audio",
            c,
            AdmonMediation.instance.applicationData.screen + "@" + AdmonMediation.instance.applicationData.getPuzzle(),
            f,
            network,
            ""
        )
    }

    fun trackAd(
        p: String,
        c: String,
        o: String,
        f: String,
        g: String,
        s: String
    ) {
        TrackingManager.instance.track(
            "ad_tracking_audio",
            p,
            c,
            o,
            f,
            g,
            s
        )
    }

    /**
     * Same as the three-argument form but fills the last field with s, which callers use for load
     * times and volume readings.
     */
    fun trackAdWithNetwork(network: String, c: String, f: String, s: String) {
        TrackingManager.instance.track(
            "ad_tracking_audio",
            "audio",
            c,
            AdmonMediation.instance.applicationData.screen + "@" + AdmonMediation.instance.applicationData.getPuzzle(),
            f,
            network,
            s
        )
    }
    //endregion


    fun getSessionData(data: JsonObject): JsonObject {
        return audioController.getSessionData(data)
    }

    suspend fun initialize(audioMmediationEnabled: Boolean) {
        if (!AdmonMediation.instance.admonConfig.featureAudioAdsEnabled()) {
            return
        }
        // Created before the controller is initialized, so onAppPause can save it as soon as
        // isInitialized is true.
        audioMediationData = AudioMediationData()
        audioController.initialize(audioMmediationEnabled)
        isInitialized = true
    }

    fun onAppPause() {
        if (!isInitialized) {
            return
        }
        if (!audioController.getAudioAdsEligibility()) {
            return
        }
        // Saves the data before telling the controller the app is pausing.
        audioMediationData!!.saveData()
        audioController.handleActivityState(false)
    }

    fun onAppResume() {
        if (!isInitialized) {
            return
        }
        if (!audioController.getAudioAdsEligibility()) {
            return
        }
        audioController.handleActivityState(true)
    }

    fun onPuzzleClear() {
        if (!isInitialized) {
            return
        }
        if (!audioController.getAudioAdsEligibility()) {
            return
        }
        val screenName: String = AdmonMediation.instance.applicationData.screen
        // Each trigger entry is checked with a case-sensitive substring test against the current
        // screen name, so the entry "game_main" matches screen "game"; an empty screen name matches
        // none. The first match resets the controller's params and stops the loop.
        for (screen in AdmonMediation.instance.admonConfig.audioTriggerScreens) {
            if (screenName.isNotEmpty() && screen.contains(screenName, ignoreCase = false)) {
                audioController.resetAudioAdsParams()
                return
            }
        }
    }

    fun onScreenChange(data: JsonObject) {
        if (!isInitialized) {
            return
        }
        if (!audioController.getAudioAdsEligibility()) {
            return
        }
        try {
            // A missing key gives 0, while a key that is present but not an integer gives -1, so
            // the two cases reach the controller as different values.
            val placementId = if (data.containsKey("gridCellOverlapClearedUiVariant")) {
                data["gridCellOverlapClearedUiVariant"]?.jsonPrimitive?.intOrNull ?: -1
            } else 0
            // Unlike placementId, this value is -1 both when the key is missing and when it is not
            // an integer.
            val placementIdOnWords =
                if (data.containsKey("gridCellOverlapClearedUiVariantOnWords")) {
                    data["gridCellOverlapClearedUiVariantOnWords"]?.jsonPrimitive?.intOrNull
                        ?: -1
                } else -1
            audioController.onScreenChange(placementId, placementIdOnWords)
        } catch (e: Exception) {
            Logger.e("Audio:", "Could not parse data on screen change", e)
        }
    }

    fun onWordClear(data: JsonObject) {
        if (!isInitialized) {
            return
        }
        if (!audioController.getAudioAdsEligibility()) {
            return
        }
        try {
            val placementIdOnWords =
                if (data.containsKey("gridCellOverlapClearedUiVariantOnWords")) {
                    data["gridCellOverlapClearedUiVariantOnWords"]?.jsonPrimitive?.intOrNull
                        ?: -1
                } else -1
            audioController.onWordClear(placementIdOnWords)
        } catch (e: Exception) {
            Logger.e("Audio:", "Could not parse data on word clear", e)
        }
    }

    fun getTimeSinceLastAudio(): Long {
        return audioController.getTimeSinceLastAudio()
    }

    fun updateTimeSinceLastCloseOfEligibleAds() {
        if (!isInitialized) {
            return
        }
        audioController.updateTimeSinceLastCloseOfEligibleAds()
    }

    fun setIsAudioAdCanceledByUser() {
        if (!isInitialized) {
            return
        }
        if (!audioController.getAudioAdsEligibility()) {
            return
        }
        audioController.setIsAudioAdCanceledByUser()
    }

    fun trackILRDWithNetwork(
        networkName: String,
        placementId: String,
        o: String,
        g: String,
        cpm: Double
    ) {
        // The fifth field joins network, screen and puzzle, e.g. "evtavio@game@7". The cpm is
        // turned into text by string concatenation, so 1.5 becomes "1.5".
        TrackingManager.instance.track(
            "audio_ilrd", placementId,
            "audio", o,
            networkName + "@" + AdmonMediation.instance.applicationData.screen + "@" + AdmonMediation.instance.applicationData.getPuzzle(),
            g, "" + cpm
        )
    }


}
