/*
 * Coordinates an ad-mediation SDK as one shared object that the host app calls for lifecycle
 * events, gameplay actions and setup. Every public entry point runs its work through
 * ExecutorUtil.launchState, which takes a work block and an error block. initialize must finish
 * before the pause, resume and action handlers do anything, because they return early while
 * isInitialized is false. Once initialized, each event is passed on to mediation, audioMediation,
 * featureController and applicationData, and ad-related moments are recorded through
 * mediation.trackAd.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.audioMediation.AudioMediation
import `in`.mellavo.admon.automation.AutomationConfig
import `in`.mellavo.admon.automation.AutomationController
import `in`.mellavo.admon.callbacks.AudioMediationListeners
import `in`.mellavo.admon.callbacks.FeatureListeners
import `in`.mellavo.admon.callbacks.MediationListeners
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.data.ApplicationData
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.feature.FeatureController
import `in`.mellavo.admon.health.IntegrationValidator
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The constructor is private, so the only instance is the one the companion exposes, and all
 * callers share the same component objects and flags.
 */
class AdmonMediation private constructor() {
    companion object {
        /**
         * The instance is created lazily on first access, which also runs getUtilPlatform for the
         * utilPlatform field at that point.
         */
        val instance: AdmonMediation by lazy { AdmonMediation() }
    }

    /**
     * Assigned only inside initialize, so reading it earlier, for example through
     * isAutomationRunning, throws UninitializedPropertyAccessException.
     */
    lateinit var admonConfig : AdmonConfig

    /**
     * False until initialize assigns admonConfig; the logger checks it before reading the config.
     */
    val hasAdmonConfig: Boolean
        get() = this::admonConfig.isInitialized
    var mediationListeners: MediationListeners? = null
    var featureListeners: FeatureListeners? = null
    var audioMediationListeners: AudioMediationListeners? = null

    val utilPlatform: UtilPlatform = getUtilPlatform()

    var mediation: Mediation = Mediation()
    var audioMediation: AudioMediation = AudioMediation()
    var featureController: FeatureController = FeatureController()
    var applicationData: ApplicationData = ApplicationData()
    var isInitialized = false
    /**
     * Together with isInitialized, this stops overlapping or repeated initialize calls from
     * running setup twice.
     */
    private var isInitializationInProcess = false

    /**
     * Set to true only when the experiment variant is exactly 1 and never set back to false in
     * this class.
     */
    var isHealthTrackingEnabled = false
    private var automationController: AutomationController? = null

    /**
     * audioMediation fills an empty JSON object first, then featureController adds to that result,
     * and the combined object is sent to onInitialized as a string.
     */
    private fun getSessionData(): String {
        val sessionData = audioMediation.getSessionData(buildJsonObject {  })
        val finalSessionData = featureController.getSessionData(sessionData)
        return finalSessionData.toString()
    }

    private fun updateHeathTrackingStatus(){
        // Needs admonConfig to be assigned already, so it can only run after the assignment in
        // initialize.
        if(admonConfig.getExperimentVariant("admon_health_tracking") == 1){
            isHealthTrackingEnabled = true
        }
    }

    private fun updateIntegrationConfig(){
        // Only an Amazon build changes clientId; other builds keep the value ApplicationData
        // already had.
        if(admonConfig.amazonBuild()){
            applicationData.setClientId(2)
        }
    }

    /**
     * Initialize the controller with given configuration.
     *
     * It also tracks the [applicationData.getLastAdViewTime()][ApplicationData.lastAdViewTime] (if available).
     *
     * @param config: the initialization configuration - see [AdmonConfig]
     */
    fun initialize(config: AdmonConfig) {
        // The second lambda is the failure path; it clears the in-progress flag so a later
        // initialize call can try again.
        ExecutorUtil.launchState(
            {
                if (isInitialized) {
                    Logger.d("AdmonMediation:", "already Initialized, returning.")
                    return@launchState
                }
                if (isInitializationInProcess) {
                    Logger.d("AdmonMediation:", "initialization in progress, returning.")
                    return@launchState
                }
                isInitializationInProcess = true
                Logger.d("AdmonMediation:", "initialize: hasConsent - ${config.hasConsent()}")
                // Assigned before the validators and the helpers below because
                // updateHeathTrackingStatus and the later steps read admonConfig.
                admonConfig = config
                //Check for Config and Listener setup is correctly done by the IMs or not
                IntegrationValidator.checkConfigIntegrationStatus()
                IntegrationValidator.checkListenerIntegrationStatus()
                updateHeathTrackingStatus()
                applicationData.initialize()
                // The automation controller must exist before isAutomationRunning is checked,
                // since that check needs a non-null controller that reports it is running.
                if(admonConfig.automationEnabled()){
                    Logger.d("Automation:","automation is enabled initializing controller")
                    automationController = AutomationController()
                    automationController?.initialize()
                }

                if(isAutomationRunning()){
                    // When it is wrapped, every later config read, including the hasConsent values
                    // passed to mediation and audioMediation, goes through AutomationConfig.
                    admonConfig = AutomationConfig(admonConfig)
                }

                //Initialize Generic Analytics System.
                TrackingManager.instance.initialize()

                // Records a hard_launch event with the first-session-of-day flag and the session
                // number of the day, both sent as strings.
                mediation.trackAd(
                    "",
                    "hard_launch",
                    applicationData.getFirstSessionOfTheDay().toString(),
                    "",
                    "",
                    applicationData.sessionNumOfTheDay.toString()
                )
                // A lastAdViewTime of 0 means no ad view has been recorded and gives "-1";
                // otherwise it is the elapsed time, e.g. now 5000 and last view 2000 gives "3000".
                var sessionLength = if (applicationData.getLastAdViewTime() == 0L) "-1" else
                    (MediationUtil.currentTimestamp - applicationData.getLastAdViewTime()).toString()

                mediation.trackAd(
                    applicationData.getLastAdViewName(),
                    "game_return",
                    "",
                    sessionLength,
                    "hard_launch",
                    ""
                )
                featureController.initialize()
                updateIntegrationConfig()
                // The eligibility result is saved as "1" or "0" under multi_mediation_flag, so it
                // can be read back later from settings.
                val mediationFlag = MultiMediationEligibility.instance.loadRuntimesAndCheckEligible()
                DataBaseHelper.saveToSettings("multi_mediation_flag", if(mediationFlag) "1" else "0")

                // Ad mediation and audio mediation start only after features, integration config
                // and the multi-mediation flag are set up.
                mediation.initialize(admonConfig.hasConsent())
                audioMediation.initialize(admonConfig.hasConsent())

                Logger.d("AdmonMediation:", "initialize: SDK Initialized")
                // Both flags are updated before the listener is called, so anything the listener
                // triggers already sees a fully initialized SDK.
                isInitialized = true
                isInitializationInProcess = false
                mediationListeners?.onInitialized(getSessionData())
            }, { e ->
                isInitializationInProcess = false
                // isInitialized is left false here, so every gated entry point keeps returning
                // early until initialize succeeds.
                Logger.e("AdmonMediation:", "initialize: SDK Initialization failed", e)
                mediationListeners?.onInitializationFailed()
            })
    }

    /**
     * Unit 6 is answered by audio mediation and units 1, 3, 4, 5 and 7 by ad mediation; any other
     * unit gives 0.
     */
    fun getTimeSinceLastClose(adUnit: Int): Long {
        when (adUnit) {
            MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL,
            MediationConstants.AD_GAME_PLACEMENT_REWARDED,
            MediationConstants.AD_GAME_PLACEMENT_APP_OPEN,
            MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE,
            MediationConstants.AD_GAME_PLACEMENT_SCREEN_TRANSITION -> {
                return mediation.getTimeSinceLastClose(adUnit);
            }

            MediationConstants.AD_GAME_PLACEMENT_AUDIO -> {
                return audioMediation.getTimeSinceLastAudio()
            }
        }
        return 0.toLong()
    }

    fun isAutomationRunning(): Boolean {
        // All four conditions must hold, so automation counts as running only in test mode, even
        // when it is enabled and the controller reports running.
        if(admonConfig.automationEnabled() && automationController != null && automationController!!.getIsAutomationRunning() && admonConfig.testMode()){
            return true
        }else{
            return false
        }
    }
    /**
     * Try State storing for **App Close/Pause**.
     *
     * Sets the last app pause time to the
     * [current_time][in.mellavo.admon.util.MediationUtil.getCurrentTimestamp]
     *
     * Calls *.onAppPause()* on **applicationData**, **featureController**, **mediation** and **audioMediation**.
     *
     * Sync is also sent to server.
     */
    fun onAppPause() {
        ExecutorUtil.launchState({
            // Pause events that arrive before initialization are dropped, not queued.
            if (!isInitialized) {
                return@launchState
            }
            Logger.d("AdmonMediation:", "onAppPause")
            try {
                // The pause time and last-close times are written only when the settings database
                // is ready; any exception is caught so the component pause calls below still run.
                if (DataBaseHelper.instance.isInitialized) {
                    val primitiveSettings = DataBaseHelper.instance.primitiveSettings
                    primitiveSettings.putLong(
                        "last_app_pause_time",
                        MediationUtil.currentTimestamp
                    )
                    // updating the "last ad close time" for all eligible ads
                    mediation.updateTimeSinceLastCloseOfEligibleAds()
                    audioMediation.updateTimeSinceLastCloseOfEligibleAds()
                }
            } catch (e: Exception) {
                Logger.e("AdmonMediation:", "onAppPause, caught exception while updating pause time", e)
            }
            applicationData.onAppPause()
            featureController.onAppPause()
            mediation.onAppPause()
            audioMediation.onAppPause()
            // The sync is forced after all components have handled the pause, so it includes the
            // state they just saved.
            TrackingManager.instance.forceSyncToServer()
        }, { e ->
            Logger.e("AdmonMediation:", "Failed on app pause", e)
        })
    }

    /**
     * Try State Storing for **App Resume**.
     *
     * Sets the last app resume time to the
     * [current_time][in.mellavo.admon.util.MediationUtil.getCurrentTimestamp]
     * if the app was paused after the last resume.
     *
     * Cancels the background sync.
     *
     * Calls *onAppResume()* on **audioMediation** and **mediation**, and on **featureController** and
     * **applicationData** for an actual resume.
     *
     * Tracks the time since the last ad view with the ad name
     * [lastAdViewName][ApplicationData.lastAdViewName]
     *
     * @param onActualResume: True if resumed was caused by exit of the other foreground application.
     */
    fun onAppResume(onActualResume: Boolean) {
        ExecutorUtil.launchState({
            if (!isInitialized) {
                return@launchState
            }
            Logger.d("AdmonMediation:", "onAppResume")
            try {
                if (isInitialized && DataBaseHelper.instance.isInitialized) {
                    val primitiveSettings = DataBaseHelper.instance.primitiveSettings
                    val lastAppResumeTime = primitiveSettings.getLong(
                        "last_app_resume_time", 0L
                    )
                    val lastAppPauseTime = primitiveSettings.getLong(
                        "last_app_pause_time", 0L
                    )
                    // Only the first resume after a pause records a new resume time; e.g. pause
                    // 100 and resume 50 writes now, and a second resume with resume newer than
                    // pause writes nothing.
                    if (lastAppPauseTime > lastAppResumeTime) {
                        primitiveSettings.putLong(
                            "last_app_resume_time",
                            MediationUtil.currentTimestamp
                        )
                    }
                }
            } catch (e: Exception) {
                Logger.e("AdmonMediation:", "onAppResume, caught exception while updating resume time", e)
            }

            // Cancels any background sync, since the app is in the foreground again.
            utilPlatform.cancelBackgroundSync()

            // Feature and application data resume only on an actual resume, while audio and ad
            // mediation resume on every call.
            if (onActualResume) {
                featureController.onAppResume()
                applicationData.onAppResume()
            }
            audioMediation.onAppResume()
            mediation.onAppResume()
            // Uses the same elapsed-time rule as initialize but tags the game_return event as
            // soft_launch rather than hard_launch.
            var sessionLength = if (applicationData.getLastAdViewTime() == 0L) "-1"
            else (MediationUtil.currentTimestamp - applicationData.getLastAdViewTime()).toString()
            mediation.trackAd(applicationData.getLastAdViewName(), "game_return", "", sessionLength, "soft_launch", "")
        }, { e ->
            Logger.e("AdmonMediation:", "Failed on app resume", e)
        })
    }

    /**
     * Sets the Screen which is saved after the app is paused
     */
    fun setScreenAfterAppPause(screen: String) {
        ExecutorUtil.launchState({
            // Unlike the lifecycle handlers, this does not check isInitialized, so it can be
            // called before setup finishes.
            mediation.mediationData.setScreenAfterAppPause(screen)
        }, { e ->
            Logger.e("AdmonMediation:", "Failed to set screen after app pause", e)
        })
    }

    /**
     * Call this function to pass the required callback to sdk.
     * @param mediationListeners [mediation callbacks][MediationListeners]
     * @param featureListeners [feature callbacks][FeatureListeners]
     * @param audioMediationListeners [audioMediation callbacks][AudioMediationListeners]
     */
    fun setCallbacks(
        mediationListeners: MediationListeners?,
        featureListeners: FeatureListeners?,
        audioMediationListeners: AudioMediationListeners?
    ) {
        // Assigned on the same executor as the other entry points, and null arguments clear a
        // listener, which silences the matching callbacks.
        ExecutorUtil.launchState({
            this@AdmonMediation.mediationListeners = mediationListeners
            this@AdmonMediation.featureListeners = featureListeners
            this@AdmonMediation.audioMediationListeners = audioMediationListeners
        }, { e ->
            Logger.e("AdmonMediation:", "Failed to set callbacks", e)
        })
    }


    /**
     * This provides the lib with relevant action event, this event is specified by
     * the @action param.
     *actionData {"action":"onScreenChange", "screenName":"MainMenu"}
     *
     */
    fun onAction(actionData: String) {
        ExecutorUtil.launchState({
            // Actions sent before initialization are ignored, not kept for later.
            if (!isInitialized)
                return@launchState
            try {
                // Input that is not a JSON object throws here and is handled by the catch below.
                val jsonData = Json.parseToJsonElement(actionData).jsonObject
                // A missing action key or a JSON null maps to "default"; a non-primitive value
                // throws and is caught below.
                val action = jsonData["action"]?.jsonPrimitive?.contentOrNull ?: "default"
                when (action) {
                    "onScreenChange" -> {
                        applicationData.onScreenChange(jsonData)
                        audioMediation.onScreenChange(jsonData)
                    }

                    "onPurchase" -> {
                        featureController.onPurchase(jsonData)
                    }

                    "onPuzzleClear" -> {
                        applicationData.onPuzzleClear(jsonData)
                        featureController.onPuzzleClear(jsonData)
                        mediation.onPuzzleClear()
                        audioMediation.onPuzzleClear()
                    }

                    "onRuntimeUpdated" -> {
                        featureController.onRuntimeUpdated()
                    }

                    "adOpportunity" ->
                        featureController.onAdOpportunity(jsonData)

                    "onPopupDismissed" -> {
                        featureController.onPopupDismissed(jsonData)
                    }

                    "onWordClear" -> {
                        audioMediation.onWordClear(jsonData)
                    }

                    "rewardedVideoCoinGranted" -> {
                        applicationData.onRewardedVideoCoinGranted(jsonData)
                    }

                    "rewardedVideoCapHit" -> {
                        applicationData.onRewardedVideoCapHit()
                    }

                    "rewardedVideoCapReset" -> {
                        applicationData.onRewardedVideoCapReset()
                    }

                    "default" -> {
                        // Reached when the payload has no usable action field, which is different
                        // from an unknown action name.
                        Logger.e("AdmonMediation:", "Could not parse action")
                    }

                    else -> {
                        Logger.e("AdmonMediation:", "Invalid action passed in onAction")
                    }
                }
            } catch (e: Exception) {
                // Also catches exceptions thrown by the action handlers, not only JSON parse
                // errors.
                Logger.e("AdmonMediation:", "onAction: Could not parse JSON for action - $actionData", e)
            }
        }, { e ->
            Logger.e("AdmonMediation:", "Failed on action", e)
        })
    }

    /**
     * Set the [puzzleClearThresholdStatus][ApplicationData.puzzleClearThresholdStatus] to *value*
     *
     * @param value: Boolean to set for
     */
    fun setPuzzleClearThresholdStatus(value: Boolean) {
        ExecutorUtil.launchState({
            // Not gated by isInitialized, so the status can be set before initialize runs.
            applicationData.setPuzzleClearThresholdStatus(value)
        }, { e ->
            Logger.e("AdmonMediation:", "Failed to set puzzle clear threshold status", e)
        })
    }

    /**
     * Forwards the number to applicationData.setPuzzle without checking isInitialized; any error
     * goes to the failure lambda and is only logged.
     */
    fun setPuzzleNum(puzzleNum: Int) {
        ExecutorUtil.launchState({
            applicationData.setPuzzle(puzzleNum)
        }, { e ->
            Logger.e("AdmonMediation:", "Failed to set puzzle number", e)
        })
    }
}
