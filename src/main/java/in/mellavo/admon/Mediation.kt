/*
 * Acts as the single front door to ad mediation. Every public call first asks
 * getIsMultiMediationEnabled, which decides once per instance between the multi-mediation and
 * single-mediation paths and creates only the decision maker for that path; the call is then
 * forwarded to that decision maker. The other decision maker field stays null, so the non-null
 * assertions throughout rely on that check running first in the same call. Most user-facing
 * operations run inside ExecutorUtil.launchState, whose second lambda logs failures and, for
 * callback methods, reports false. Consent, the app-activity flag and the per-ad-type close timers
 * live here and in the shared application data, and the tracking methods only pick an event key
 * for TrackingManager.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.automation.AutomationData
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.data.MediationData
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.mediation.MediationDecisionMaker
import `in`.mellavo.admon.mediation.SingleMediationDecisionMaker
import `in`.mellavo.admon.mediation.config.ConfigDownloadManager
import `in`.mellavo.admon.mediation.config.MediationConfig
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.multiMediation.abInfra.AbJsonDownloader
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

/**
 * Mediation entry point for all ad mediation logic.
 *
 * Provides methods for initializing, managing, and showing ads across networks.
 * Handles consent, user identifiers, and ad state.
 */
class Mediation {

    /**
     * Set only by getIsMultiMediationEnabled, and only when multi-mediation is chosen; it stays
     * null on the single-mediation path.
     */
    var multiMediationDecisionMaker: MultiMediationDecisionMaker? = null
    /**
     * Set only by getIsMultiMediationEnabled when multi-mediation is not chosen and null
     * otherwise, so code that touches it must first confirm the single path.
     */
    var singleMediationDecisionMaker: SingleMediationDecisionMaker? = null
    /**
     * Local copy of the consent choice, written by initialize, grantConsent and revokeConsent and
     * read by getConsentStatus; it starts as false.
     */
    private var consentStatus = false
    /**
     * Guards the one-time eligibility evaluation; once true, later calls return the cached
     * isMultiMediationEnabled without asking the config or the eligibility check again.
     */
    private var isMultiMediationEligibilityChecked = false
    /**
     * The cached decision; it can only change from false to true, and only during the first
     * eligibility evaluation.
     */
    private var isMultiMediationEnabled = false
    var postBidAds: PostBidAds
    val mediationConfig: MediationConfig
    val mediationData: MediationData
    /**
     * Starts true; onAppPause sets it false and onAppResume sets it back, so it tells whether the
     * app was last reported as in the foreground.
     */
    var onAppActivity = true

    /**
     * The post-bid, config and data holders are created eagerly, so these non-null fields can be
     * used before initialize runs; on the single path initialize later fills mediationData and
     * mediationConfig.
     */
    init {
        postBidAds = PostBidAds()
        mediationConfig = MediationConfig()
        mediationData = MediationData()
    }


    /**
     * Retrieves an [AdUnit] instance based on its unique ad unit ID.
     *
     * The lookup is delegated to the active decision maker (multi or single mediation).
     *
     * @param adUnitId The ad unit ID of the desired ad unit.
     * @return The [AdUnit] matching the given ad unit ID, or `null` if not found.
     */
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        // The check also creates the matching decision maker on first use, which is what makes the
        // non-null assertion hold; a null result means the chosen decision maker has no unit with
        // that ID.
        return if (getIsMultiMediationEnabled()) {
            multiMediationDecisionMaker!!.getAdUnitForAdUnitId(adUnitId)
        } else {
            singleMediationDecisionMaker!!.getAdUnitForAdUnitId(adUnitId)
        }
    }

    /**
     * Retrieves an [AdUnit] instance based on its name.
     *
     * The lookup is delegated to the active decision maker (multi or single mediation).
     *
     * @param name The name of the ad unit to retrieve.
     * @return The [AdUnit] whose name matches [name], or `null` if not found.
     */
    fun getAdUnitForName(name: String): AdUnit? {
        // Same dispatch as the ID lookup, but keyed by the ad unit name.
        return if (getIsMultiMediationEnabled()) {
            multiMediationDecisionMaker!!.getAdUnitForAdUnitName(name)
        } else {
            singleMediationDecisionMaker!!.getAdUnitForAdUnitName(name)
        }
    }

    /**
     * Retrieves the current consent status for ad personalization.
     *
     * If the SDK has not been initialized, it returns `false`.
     *
     * @return `true` if the user has granted consent, `false` otherwise.
     */
    @JvmName("getConsentStatus")
    fun getConsentStatus(): Boolean {
        // Before initialization this reports false even if the field already holds a consent
        // value.
        if (!AdmonMediation.instance.isInitialized) {
            return false
        }
        Logger.d("Mediation:", "getConsentStatus - $consentStatus")
        return consentStatus
    }


    /**
     * Retrieves the decision maker responsible for handling mediation logic.
     *
     * This method returns either a `MultiMediationDecisionMaker` or a
     * `SingleMediationDecisionMaker`, depending on whether multi-mediation
     * is enabled.
     *
     * @return A `MediationDecisionMaker` instance, which can be either:
     *         - `MultiMediationDecisionMaker` if multi-mediation is enabled, or
     *         - `SingleMediationDecisionMaker` if multi-mediation is disabled.
     */
    fun getDecisionMaker(): MediationDecisionMaker? {
        // Unlike the other methods, this one returns the decision maker itself, typed as the
        // common MediationDecisionMaker; it is non-null once the check has run, because the check
        // creates the chosen one.
        return if (getIsMultiMediationEnabled()) multiMediationDecisionMaker else singleMediationDecisionMaker
    }


    /**
     * Retrieves whether multi-mediation support is enabled in the AdMon SDK.
     *
     * This method checks whether the multi-mediation feature is enabled based on the
     * admon configuration and eligibility criteria. If eligibility has not been checked,
     * it evaluates it once. If multi-mediation is enabled, it uses
     * the `MultiMediationDecisionMaker` instance, otherwise, it creates a `SingleMediationDecisionMaker`.
     *
     * **Note:** Multi-mediation is only considered when `featureMultiMediationEnabled()`
     * of the `AdmonConfig` returns `true`.
     *
     * @return `true` if multi-mediation is enabled and eligible, `false` otherwise.
     */
    @JvmName("getIsMultiMediationEnabled")
    @Synchronized
    fun getIsMultiMediationEnabled(): Boolean {
        // Evaluated only on the first call; every method of this class goes through here, so
        // whichever runs first fixes the mediation path for the life of this instance.
        if (!isMultiMediationEligibilityChecked) {
            // Both conditions must hold; the short-circuiting && runs the eligibility check only
            // when the config feature switch is on.
            if (AdmonMediation.instance.admonConfig.featureMultiMediationEnabled()
                && MultiMediationEligibility.instance.checkIsMultiMediationEnabled()
            ) {
                isMultiMediationEnabled = true
            }
            // Marked as checked whether or not multi-mediation came out enabled, so a false result
            // is also cached and never evaluated again.
            isMultiMediationEligibilityChecked = true

            if (isMultiMediationEnabled) {
                // The multi path takes the shared singleton instead of creating a new object.
                multiMediationDecisionMaker = MultiMediationDecisionMaker.instance
                AdmonMediation.instance.featureController.let {
                    // Unified tracking is connected to the historical client feature only if that
                    // feature is already initialized at this moment; otherwise the step is skipped
                    // and not retried, because this block never runs again.
                    if (it.historicalClientFeature.isInitialized) {
                        it.unifiedTrackingFeature.initialize(it.historicalClientFeature)
                    }
                }
            } else {
                // The single path gets a new decision maker owned by this instance.
                singleMediationDecisionMaker = SingleMediationDecisionMaker()
            }
        }
        return isMultiMediationEnabled
    }

    /**
     * Calculates the time elapsed since the last close of the given ad type.
     *
     * The stored time since last close of that ad type is added to the time elapsed
     * since the last app resume. With multi-mediation enabled, the current timestamp
     * is returned. For unknown types or in case of an exception, it returns 0.
     *
     * @param closeType The ad type for which we want to check time since close
     *
     * @return The time elapsed since the last close of the given ad type.
     */
    fun getTimeSinceLastClose(closeType: Int): Long {
        // With multi-mediation the current timestamp itself is returned instead of an elapsed
        // time, and the stored per-type timers are not read.
        if (getIsMultiMediationEnabled())
            return MediationUtil.currentTimestamp

        // Never reassigned, so every path that does not return inside the when ends with 0; that
        // covers an unmatched closeType and a caught exception.
        var timeSinceLastClose = 0L
        try {
            val primitiveSettings = DataBaseHelper.instance.primitiveSettings
            val applicationData = AdmonMediation.instance.applicationData

            // If no resume time was ever stored, the default 0 makes the elapsed value below equal
            // the whole current timestamp.
            val lastAppResumeTime: Long =
                primitiveSettings.getLong("last_app_resume_time", 0L)
            // Foreground time since the latest resume; the stored per-type timers hold the time
            // built up before that resume, so their sum is the total since the last close.
            val timeSinceLastResume = MediationUtil.currentTimestamp - lastAppResumeTime

            // Only codes 1, 3, 4, 5 and 7 are handled; any other value falls through to the 0
            // result. Example: with a stored last resume of 1000, a current timestamp of 1600 and
            // timeSinceLastRV of 300, closeType 3 returns 300 + 600 = 900.
            when (closeType) {
                MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL -> return applicationData.getTimeSinceLastIT() + timeSinceLastResume
                MediationConstants.AD_GAME_PLACEMENT_REWARDED -> return applicationData.getTimeSinceLastRV() + timeSinceLastResume
                MediationConstants.AD_GAME_PLACEMENT_APP_OPEN -> return applicationData.getTimeSinceLastAO() + timeSinceLastResume
                MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE -> return applicationData.getTimeSinceLastMP() + timeSinceLastResume
                MediationConstants.AD_GAME_PLACEMENT_SCREEN_TRANSITION -> return applicationData.getTimeSinceLastSTA() + timeSinceLastResume
            }
        } catch (e: Exception) {
            // Failures while reading settings or application data are logged and swallowed, so
            // callers get 0 instead of an exception.
            Logger.e(
                "AdmonMediation:",
                "getTimeSinceLastClose, caught exception $e while getting time since last close for $closeType"
            )
        }

        return timeSinceLastClose
    }

    /**
     * Grants user consent for ad mediation.
     *
     * This method updates the `consentStatus` flag, passes the consent to the active
     * decision maker and notifies the feature platform and `CustomAdapterController`.
     * Does nothing before the SDK is initialized.
     */
    fun grantConsent() {
        // Runs asynchronously; the second lambda only logs, so the caller is never told that
        // granting failed.
        ExecutorUtil.launchState({
            // Before initialization the whole call does nothing, including the local flag, so
            // consent granted this early is not remembered here.
            if (!AdmonMediation.instance.isInitialized) {
                return@launchState
            }
            Logger.d("Mediation:", "grantConsent")
            // The flag is set before forwarding, so getConsentStatus already reads true while the
            // decision maker and adapters are being updated.
            consentStatus = true
            if (getIsMultiMediationEnabled()) {
                multiMediationDecisionMaker!!.grantConsent()
            } else {
                singleMediationDecisionMaker!!.grantConsent()
            }
            // Custom adapters and the feature platform are told after the decision maker, using
            // the flag just set; if the decision maker call throws, these two are skipped while
            // the flag is already changed.
            CustomAdapterController.instance.updateConsentStatus(consentStatus)
            AdmonMediation.instance.featureController.featurePlatform.setConsentStatus(consentStatus)
        }, { e -> Logger.e("Mediation:", "Failed to grant consent", e) })
    }

    /**
     * Hides the currently displayed banner advertisement.
     *
     * The operation is launched asynchronously via `ExecutorUtil.launchState`; on failure
     * the callback receives `false`.
     *
     * @param callback  Optional callback that receives a `Boolean` indicating whether the banner
     *            was successfully hidden (`true`) or not (`false`).
     */
    fun hideBanner(callback: (success: Boolean) -> Unit = { }) {
        ExecutorUtil.launchState({
            if (!AdmonMediation.instance.isInitialized) {
                callback(false)
                return@launchState
            }
            Logger.d("Mediation:", "hideBanner")
            val result = if (getIsMultiMediationEnabled()) {
                // In multi-mediation, hiding goes through the banner placement controller instead
                // of a per-type ad call.
                multiMediationDecisionMaker!!.getBannerPlacementController().hideBanner(true)
            } else {
                singleMediationDecisionMaker!!.hideBanner()
            }
            callback(result)
        }, { e ->
            Logger.e("Mediation:", "Failed to hide banner", e)
            // Gives a caller waiting on the callback an answer when the launched block throws.
            callback(false)
        })
    }

    /**
     * Initializes the mediation framework with configuration, feature setup, and consent status.
     *
     * This suspend method handles multi-mediation and single-mediation flows:
     * - If multi-mediation is enabled: downloads ad unit JSON and initializes the multi-mediation decision maker.
     * - Otherwise: sets up the mediation data and configuration, initializes the mediation features
     *   and then the ad mediation itself.
     */
    suspend fun initialize(hasConsent: Boolean) {
        Logger.d("Mediation:", "initialize")
        // The path chosen here also creates the decision maker that the branches below use.
        if (getIsMultiMediationEnabled()) {
            // Download and save ad unit info
            AbJsonDownloader.downloadAndSaveAdUnitJson()
            // The ad unit JSON is downloaded and saved first, and the decision maker is
            // initialized only after that suspending call returns.
            multiMediationDecisionMaker!!.initialize()

        } else {
            // The single path keeps this order: mediation data first, then the downloaded config
            // is applied, then features are set up, and only then does mediation itself start with
            // the consent value.
            mediationData.initialize()

            // Download and update Mediation Config
            val configDownloadManager = ConfigDownloadManager()
            // The config is applied from the manager only after its initialize call returns, so
            // updateConfig sees the downloaded state.
            configDownloadManager.initialize()
            mediationConfig.updateConfig(configDownloadManager)

            // Initialize mediation features
            singleMediationDecisionMaker!!.initializeMediationFeatures()
            // Read after initializeMediationFeatures, the step this code relies on to set
            // maxController; it can still be null, and the safe call below then passes a null
            // feature controller.
            val maxController = singleMediationDecisionMaker!!.maxController

            mediationConfig.updateSessionConfig(maxController?.featureControllerInstance)
            // Mediation starts with the consent passed in, before the local flag is updated below.
            singleMediationDecisionMaker!!.initializeMediation(hasConsent)

        }
        // Set on both paths only after the initialization work finishes; if any step above throws,
        // the flag keeps its old value.
        consentStatus = hasConsent
    }


    /**
     * Whether the ad break screen for screen transition ads is visible; always `false` with multi-mediation.
     */
    fun isAdBreakScreenVisibleForSta(): Boolean{
        // Screen transition ads exist only on the single path, so multi-mediation reports the
        // screen as not visible.
        if (getIsMultiMediationEnabled())
            return false
        // Reads the single decision maker through the shared AdmonMediation instance instead of
        // this object; a null anywhere in the chain (maxController, its feature controller or the
        // STA handler) makes the comparison with true yield false.
        return AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController?.maxFeatureControllerInstance?.mediationStaHandler?.isAdBreakScreenVisibleForSta()==true
    }

    /**
     * Checks if an interstitial advertisement is currently available for display.
     *
     * The check is delegated to the active decision maker; on failure the callback receives `false`.
     *
     * @param callback  Receives a Boolean indicating whether an interstitial is available (`true`)
     *            or not (`false`).
     */
    fun isInterstitialAvailable(callback: (success: Boolean) -> Unit = { }) {
        ExecutorUtil.launchState({
            if (!AdmonMediation.instance.isInitialized) {
                callback(false)
                return@launchState
            }
            Logger.d("Mediation:", "isInterstitialAvailable")
            val result = if (getIsMultiMediationEnabled()) {
                // 1 is the interstitial ad type
                multiMediationDecisionMaker!!.isAnyAdAvailable(1)
            } else {
                singleMediationDecisionMaker!!.isInterstitialAvailable()
            }
            callback(result)
        }, { e ->
            Logger.e("Mediation:", "Failed to check interstitial availability", e)
            // Gives a caller waiting on the callback an answer when the launched block throws.
            callback(false)
        })
    }

    /**
     * Checks if a mid puzzle advertisement is currently available for display.
     *
     * The check is delegated to the active decision maker; on failure the callback receives `false`.
     *
     * @param callback  A callback that receives a Boolean indicating whether a mid puzzle ad is available (`true`)
     *            or not (`false`).
     */
    fun isMidPuzzleAdAvailable(callback: (success: Boolean) -> Unit = { }) {
        ExecutorUtil.launchState({
            if (!AdmonMediation.instance.isInitialized) {
                Logger.d("Mediation:", "MidPuzzleAds: AdmonMediation not initialized")
                callback(false)
                return@launchState
            }
            Logger.d("Mediation:", "isMidPuzzleAdAvailable")
            val result = if (getIsMultiMediationEnabled()) {
                // 5 is the mid-puzzle ad type
                multiMediationDecisionMaker!!.isAnyAdAvailable(5)
            } else {
                singleMediationDecisionMaker!!.isMidPuzzleAdAvailable()
            }
            callback(result)
        }, { e ->
            Logger.e("Mediation:", "Failed to check mid puzzle ad availability", e)
            // Gives a caller waiting on the callback an answer when the launched block throws.
            callback(false)
        })
    }

    /**
     * Checks if a rewarded video advertisement is currently available for display.
     *
     * The check is delegated to the active decision maker; on failure the callback receives `false`.
     *
     * @param callback  Receives a Boolean indicating whether a rewarded video is available (`true`)
     *            or not (`false`).
     */
    fun isRewardedVideoAvailable(callback: (isAvailable: Boolean) -> Unit = { }) {
        ExecutorUtil.launchState({
            if (!AdmonMediation.instance.isInitialized) {
                callback(false)
                return@launchState
            }
            Logger.d("Mediation:", "isRewardedVideoAvailable")
            val result = if (getIsMultiMediationEnabled()) {
                // 3 is the rewarded video ad type
                multiMediationDecisionMaker!!.isAnyAdAvailable(3)
            } else {
                singleMediationDecisionMaker!!.isRewardedVideoAvailable()
            }
            callback(result)
        }, { e ->
            Logger.e("Mediation:", "Failed to check rewarded video availability", e)
            // Gives a caller waiting on the callback an answer when the launched block throws.
            callback(false)
        })
    }

    /**
     * Checks whether Screen Transition Ads (STA) are available for display.
     *
     * The method determines availability based on the current mediation flow:
     * - If the SDK is not initialized, the method returns `false`.
     * - If multi-mediation is enabled, Screen Transition Ads are not supported and the method returns `false`.
     * - Otherwise, it delegates the availability check to the `singleMediationDecisionMaker`.
     *
     * Logging is performed throughout to indicate the logic path.
     *
     * @return `true` if Screen Transition Ads are available, `false` otherwise.
     */
    fun isScreenTransitionAdsAvailable(): Boolean {

        Logger.d("Mediation:", "sta: isScreenTransitionAdsAvailable called")
        // Checked before the mediation path, so an uninitialized SDK never triggers the one-time
        // eligibility evaluation from here.
        if(!AdmonMediation.instance.isInitialized){
            Logger.d("Mediation:", "sta: AdmonMediation not initialized")
            return false
        }

        // screen transition is off for multi mediation
        if (getIsMultiMediationEnabled()) {
            // Multi-mediation has no screen transition ad path, so it always reports the ads as
            // unavailable.
            Logger.d("Mediation:", "sta: screen transition is off when multi mediation is on")
            return false
        } else {
            // single mediation flow
            Logger.d("Mediation:", "sta: using singleMediationDecisionMaker flow")
            // Runs synchronously on the caller's thread, unlike the callback-based checks.
            return singleMediationDecisionMaker!!.isScreenTransitionAdsAvailable()
        }
    }


    /**
     * Handles actions to be performed when the app is paused.
     *
     * This method updates the `onAppActivity` flag to indicate that the app is no longer active,
     * saves current mediation data, and delegates the `onAppPause` event to either the multi-mediation
     * decision maker or the single mediation decision maker (depending on configuration).
     * It also notifies the `CustomAdapterController` of the app pause event.
     */
    fun onAppPause() {
        // Runs synchronously; the flag changes and data is saved before any decision maker work,
        // so the save happens even if the forwarding below throws.
        onAppActivity = false
        mediationData.saveData()

        if (getIsMultiMediationEnabled()) {
            multiMediationDecisionMaker!!.onAppPause()
        } else {
            singleMediationDecisionMaker!!.onAppPause()
        }
        // Custom adapters are told after the decision maker on both paths.
        CustomAdapterController.instance.onAppPause()
    }

    /**
     * Handles actions to be performed when the app resumes from a paused state.
     *
     * This method sets the `onAppActivity` flag to indicate that the app is active again
     * and forwards the `onAppResume` event to either the multi-mediation decision maker or the
     * single mediation decision maker, depending on configuration.
     */
    fun onAppResume() {
        // Unlike pause, resume neither saves mediationData nor notifies CustomAdapterController.
        onAppActivity = true
        if (getIsMultiMediationEnabled()) {
            multiMediationDecisionMaker!!.onAppResume()
        } else {
            singleMediationDecisionMaker!!.onAppResume()
        }
    }

    /**
     * Handles actions to be performed when a puzzle is cleared.
     *
     * This method notifies the `SingleMediationDecisionMaker` of the puzzle clear event
     * if multi-mediation is not enabled.
     */
    fun onPuzzleClear() {
        // On the multi path puzzle clears are dropped; only the single decision maker receives
        // them.
        if (!getIsMultiMediationEnabled()) {
            singleMediationDecisionMaker!!.onPuzzleClear()
        }
    }

    /**
     * Revokes user consent for ad mediation.
     *
     * This method:
     * - Updates the `consentStatus` flag to `false`.
     * - Initiates the revocation process in either the multi-mediation or single mediation decision maker.
     * - Notifies the feature platform and `CustomAdapterController` of the consent status change.
     *
     * Does nothing before the SDK is initialized.
     */
    fun revokeConsent() {
        // Mirrors grantConsent with the flag set to false: nothing happens before initialization,
        // then the flag is set, then the decision maker, adapters and feature platform are told.
        ExecutorUtil.launchState({
            if (!AdmonMediation.instance.isInitialized) {
                return@launchState
            }
            Logger.d("Mediation:", "revokeConsent")
            consentStatus = false
            if (getIsMultiMediationEnabled()) {
                multiMediationDecisionMaker!!.revokeConsent()
            } else {
                singleMediationDecisionMaker!!.revokeConsent()
            }
            CustomAdapterController.instance.updateConsentStatus(consentStatus)
            AdmonMediation.instance.featureController.featurePlatform.setConsentStatus(consentStatus)
        }, { e ->  Logger.e("Mediation:", "Failed to revoke consent",e) })
    }

    /**
     * Sets the current screen name in the mediation data as the screen after app pause.
     *
     * This operation is executed asynchronously via `ExecutorUtil.launchState`.
     *
     * @param screen The name of the screen to set as the post-pause screen.
     */
    fun setScreenAfterAppPause(screen: String) {
        // Only stores the screen name in mediationData; it checks neither initialization nor the
        // mediation path.
        ExecutorUtil.launchState({
            mediationData.setScreenAfterAppPause(screen)
        }, { e -> Logger.e("Mediation:", "Failed to set screen after app pause",e) })
    }

    /**
     * Triggers display of a banner advertisement.
     *
     * The display is delegated to the active decision maker; on failure the callback receives `false`.
     *
     * @param callback  optional callback function that receives a Boolean indicating
     *            whether the banner was successfully shown (`true`) or not (`false`).
     */
    fun showBanner(callback: (success: Boolean) -> Unit = { }) {
        ExecutorUtil.launchState({
            if (!AdmonMediation.instance.isInitialized) {
                callback(false)
                return@launchState
            }
            Logger.d("Mediation:", "showBanner")
            // While automation runs, the ShowBanner user setting can veto the banner: any value
            // that isValidString accepts and that is not "1" reports false without showing.
            if (AdmonMediation.instance.isAutomationRunning()) {
                val bannerSetting = AutomationData.instance.getPrimitiveUserData("ShowBanner")
                if (MediationUtil.isValidString(bannerSetting) && bannerSetting != "1") {
                    callback(false)
                    return@launchState
                }
            }
            val result = if (!getIsMultiMediationEnabled()) {
                singleMediationDecisionMaker!!.showBanner()
            } else {
                // 2 is the banner ad type
                multiMediationDecisionMaker!!.showAnyAdAvailable(2)
            }
            callback(result)
        }, { e ->
            Logger.e("Mediation:", "Failed to show banner", e)
            // Gives a caller waiting on the callback an answer when the launched block throws.
            callback(false)
        })
    }

    /**
     * Displays an **interstitial ad** if available.
     *
     * The display is delegated to the active decision maker; on failure the callback receives `false`.
     *
     * @param callback  optional callback function that receives a Boolean indicating
     *            whether the interstitial was successfully shown (`true`) or not (`false`).
     */
    fun showInterstitial(callback: (success: Boolean) -> Unit = { }) {
        ExecutorUtil.launchState({
            if (!AdmonMediation.instance.isInitialized) {
                callback(false)
                return@launchState
            }
            Logger.d("Mediation:", "showInterstitial")
            val result = if (!getIsMultiMediationEnabled()) {
                singleMediationDecisionMaker!!.showInterstitial()
            } else {
                // 1 is the interstitial ad type
                multiMediationDecisionMaker!!.showAnyAdAvailable(1)
            }
            callback(result)
        }, { e ->
            Logger.e("Mediation:", "Failed to show interstitial", e)
            // Gives a caller waiting on the callback an answer when the launched block throws.
            callback(false)
        })
    }

    /**
     * Displays the **mediation debugger**.
     *
     * This method:
     * - Ensures the SDK is initialized before launching the debugger.
     * - Delegates the display operation based on the mediation mode:
     *   - **Multi-mediation**: Calls `showMediationDebugger(1)`.
     *   - **Single-mediation**: Calls `showMediationDebugger()`.
     */
    fun showMediationDebugger() {
        // Guarded like the consent calls; before initialization nothing is shown and nothing is
        // logged.
        ExecutorUtil.launchState({
            if (!AdmonMediation.instance.isInitialized) {
                return@launchState
            }
            Logger.d("Mediation:", "showMediationDebugger")
            if (getIsMultiMediationEnabled()) {
                // The multi path passes 1 as an argument, while the single decision maker takes no
                // argument.
                multiMediationDecisionMaker!!.showMediationDebugger(1)
            } else {
                singleMediationDecisionMaker!!.showMediationDebugger()
            }
        }, { e -> Logger.e("Mediation:", "Failed to show mediation debugger",e) })
    }

    /**
     * Displays a mid-puzzle advertisement.
     *
     * The display is delegated to the active decision maker; on failure the callback receives `false`.
     *
     * @param callback  optional callback that receives a Boolean indicating
     *            whether the advertisement was successfully shown (`true`) or not (`false`).
     */
    fun showMidPuzzleAds(callback: (success: Boolean) -> Unit = { }) {
        ExecutorUtil.launchState({
            if (!AdmonMediation.instance.isInitialized) {
                Logger.d("Mediation:", "MidPuzzleAds: AdmonMediation not initialized")
                callback(false)
                return@launchState
            }
            Logger.d("Mediation:", "showMidPuzzleAds")
            val result = if (!getIsMultiMediationEnabled()) {
                singleMediationDecisionMaker!!.showMidPuzzleAd()
            } else {
                // 5 is the mid-puzzle ad type
                multiMediationDecisionMaker!!.showAnyAdAvailable(5)
            }
            callback(result)
        }, { e ->
            Logger.e("Mediation:", "Failed to show mid puzzle ads", e)
            // Gives a caller waiting on the callback an answer when the launched block throws.
            callback(false)
        })
    }

    /**
     * Displays a rewarded video advertisement.
     *
     * The display is delegated to the active decision maker; on failure the callback receives `false`.
     *
     * @param data      A string passed along with the rewarded video request.
     * @param callback  Optional callback that receives `true` if the ad was shown, `false` otherwise.
     */
    fun showRewardedVideo(data: String = "", callback: (success: Boolean) -> Unit = { }) {
        ExecutorUtil.launchState({
            if (!AdmonMediation.instance.isInitialized) {
                callback(false)
                return@launchState
            }
            Logger.d("Mediation:", "showRewardedVideo - data: $data")
            AdmonMediation.instance.featureController.rewardedVideoFeatureController.setRvTriggerParameters(data)
            val areAdAvailable: Boolean = if (!getIsMultiMediationEnabled()) {
                singleMediationDecisionMaker!!.showRewardedVideo()
            } else {
                // 3 is the rewarded ad type
                multiMediationDecisionMaker!!.showAnyAdAvailable(3)
            }
            // The rewarded-video counters grow only when a show succeeded.
            if (areAdAvailable) {
                AdmonMediation.instance.applicationData.incrementCapRVCount()
                AdmonMediation.instance.applicationData.incrementSessionRVWatched()
            }
            callback(areAdAvailable)
        }, { e ->
            Logger.e("Mediation:", "Failed to show rewarded video",e)
            // A failure means the rewarded video is reported as not shown.
            callback(false)
        })
    }

    /**
     * Displays Screen Transition Ads (STA) if available and eligible.
     *
     * The method follows this logic:
     * - Returns `false` if the AdmonMediation SDK is not initialized.
     * - Checks if multi-mediation is enabled. If so, it logs that STA is disabled for multi-mediation.
     * - For single mediation, it delegates the ad-showing logic to `singleMediationDecisionMaker`.
     *
     * @return `true` if the Screen Transition Ad was successfully displayed, `false` otherwise.
     */
    suspend fun showScreenTransitionAds(): Boolean? {
        Logger.d("Mediation:", "sta: showScreenTransitionAds called")
        // Suspends instead of using launchState, so the result is returned directly; the
        // initialization and multi-mediation guards mirror isScreenTransitionAdsAvailable.
        if(!AdmonMediation.instance.isInitialized){
            Logger.d("Mediation:", "sta: AdmonMediation not initialized")
            return false
        }
        // screen transition is off for multi mediation
        if (getIsMultiMediationEnabled()) {
            Logger.d("Mediation:", "sta: screen transition is off when multi mediation is on")
            return false
        } else {
            // single mediation flow
            Logger.d("Mediation:", "sta: using singleMediationDecisionMaker flow")
            // The nullable result of the single decision maker is returned as it is.
            return singleMediationDecisionMaker!!.showScreenTransitionAds()
        }
    }

    /**
     * Tracks a general event with the given fields using the TrackingManager.
     */
    fun track(k: String, p: String, c: String, o: String, f: String, g: String, s: String) {
        // Passes all seven fields straight through, with k as the event key.
        TrackingManager.instance.track(k, p, c, o, f, g, s)
    }

    /**
     * Tracks an ad event under "ad_tracking_max" using the TrackingManager.
     */
    fun trackAd(p: String, c: String, o: String, f: String, g: String, s: String) {
        // The key is fixed, so callers supply only the remaining six fields.
        TrackingManager.instance.track("ad_tracking_max", p, c, o, f, g, s)
    }

    /**
     * Tracks an ad event under "ad_tracking_max" using the TrackingManager, with the ad type
     * taken from the ad unit's game placement and the current screen of the application data.
     *
     * @param adUnit The ad unit associated with the event.
     */
    fun trackAdWithAdUnit(adUnit: AdUnit, c: String, f: String, g: String, s: String) {
        // The ad type from the placement fills the second field and the current screen from
        // application data fills the fourth, so callers supply only c, f, g and s.
        TrackingManager.instance.track("ad_tracking_max", MediationUtil.getTrackAdType(adUnit.gamePlacement), c, AdmonMediation.instance.applicationData.screen, f, g, s)
    }

    /**
     * Tracks a consent event using the TrackingManager.
     */
    fun trackConsent(p: String, c: String, o: String, f: String, g: String, s: String) {
        // Each of the wrappers from here on differs only in the fixed event key placed before the
        // six caller fields.
        TrackingManager.instance.track("consent", p, c, o, f, g, s)
    }

    /**
     * Tracks a consent SDK event using the TrackingManager.
     */
    fun trackConsentSdk(p: String, c: String, o: String, f: String, g: String, s: String) {
        TrackingManager.instance.track("consent_sdk", p, c, o, f, g, s)
    }

    /**
     * Tracks a creative event using the TrackingManager, with the ad type taken from the
     * ad unit's game placement.
     *
     * @param adUnit The ad unit associated with the event.
     */
    fun trackCreativeWithAdUnit(adUnit: AdUnit, c: String, o: String, f: String, g: String, s: String) {
        // Only the ad type is derived here; unlike trackAdWithAdUnit, o is still supplied by the
        // caller.
        TrackingManager.instance.track("ad_tracking_creative", MediationUtil.getTrackAdType(adUnit.gamePlacement), c, o, f, g, s)
    }

    /**
     * Tracks a debug event using the TrackingManager.
     */
    fun trackDebug(p: String, c: String, o: String, f: String, g: String, s: String) {
        TrackingManager.instance.track("debug", p, c, o, f, g, s)
    }

    /**
     * Tracks an exception event using the TrackingManager.
     */
    fun trackException(p: String, c: String, o: String, f: String, g: String, s: String) {
        TrackingManager.instance.track("exception", p, c, o, f, g, s)
    }

    /**
     * Tracks an ad health event using the TrackingManager, if health tracking is enabled.
     */
    fun trackHealth(c: String, o: String, f: String, g: String, s: String) {
        // When health tracking is off the event is dropped without notice; when it is on, the
        // event goes under the ad tracking key with "health" as the second field.
        if (AdmonMediation.instance.isHealthTrackingEnabled) {
            TrackingManager.instance.track("ad_tracking_max", "health", c, o, f, g, s)
        }
    }

    /**
     * Tracks an ILRD event using the TrackingManager.
     */
    fun trackILRD(p: String, c: String, o: String, f: String, g: String, s: String) {
        TrackingManager.instance.track("max_ilrd", p, c, o, f, g, s)
    }

    /**
     * Tracks an ad ID event using the TrackingManager.
     */
    fun trackId(p: String, c: String, o: String, f: String, g: String, s: String) {
        TrackingManager.instance.track("ad_tracking_id", p, c, o, f, g, s)
    }

    /**
     * Updates the name-to-ad unit map based on the provided ad unit.
     *
     * @param adUnit The [AdUnit] object containing the mediation ad type and name used for updating the map.
     */
    fun updateNameToAdUnitMap(adUnit: AdUnit) {
        if (getIsMultiMediationEnabled()) {
            // The multi decision maker takes the mediation ad type and the name as separate keys
            // along with the unit, while the single one takes only the unit.
            multiMediationDecisionMaker!!.updateNameToAdUnitMap(adUnit.mediationAdType, adUnit.name, adUnit)
        } else {
            singleMediationDecisionMaker!!.updateNameToAdUnitMap(adUnit)
        }
    }


    /**
     * Updates the time since the last close for eligible ads by adding the difference between
     * the app resume and pause times to the respective ad unit time trackers.
     */
    fun updateTimeSinceLastCloseOfEligibleAds() {
        // Reads the same stored resume time that getTimeSinceLastClose uses, together with the
        // last pause time.
        val primitiveSettings = DataBaseHelper.instance.primitiveSettings
        val lastAppResumeTime =
            primitiveSettings.getLong("last_app_resume_time", 0L)
        val lastAppPauseTime: Long =
            primitiveSettings.getLong("last_app_pause_time", 0L)
        // The foreground span of the last session, from the latest resume up to the latest pause.
        val timeSinceLastClose = lastAppPauseTime - lastAppResumeTime
        // Only a positive span is added; if the pause time is not after the resume time, nothing
        // changes. Example: a resume at 1000 and a pause at 1600 add 600 to each of the five
        // timers.
        if (timeSinceLastClose > 0) {
            val applicationData =
                AdmonMediation.instance.applicationData
            // All five per-type timers grow by the same span, which getTimeSinceLastClose later
            // adds to the time since the next resume.
            applicationData.setTimeSinceLastIT(applicationData.getTimeSinceLastIT() + timeSinceLastClose)
            applicationData.setTimeSinceLastRV(applicationData.getTimeSinceLastRV() + timeSinceLastClose)
            applicationData.setTimeSinceLastAO(applicationData.getTimeSinceLastAO() + timeSinceLastClose)
            applicationData.setTimeSinceLastMP(applicationData.getTimeSinceLastMP() + timeSinceLastClose)
            applicationData.setTimeSinceLastSTA(applicationData.getTimeSinceLastSTA() + timeSinceLastClose)
        }
    }

    /**
     * Updates the user identifier in the single mediation decision maker.
     *
     * Does nothing before the SDK is initialized or when multi-mediation is enabled.
     *
     * @param userId The user identifier to update.
     */
    fun updateUserIdentifier(userId: String) {
        // Runs asynchronously and only logs on failure, like the consent calls.
        ExecutorUtil.launchState({
            if (!AdmonMediation.instance.isInitialized) {
                return@launchState
            }
            Logger.d("Mediation:", "updateUserIdentifier")
            // On the multi path the identifier is ignored.
            if (!getIsMultiMediationEnabled()) {
                singleMediationDecisionMaker!!.updateUserIdentifier(userId)
            }
        }, { e -> Logger.e("Mediation:", "Failed to update user identifier",e) })
    }

}
