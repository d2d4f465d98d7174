/*
 * Keeps one game's app-state record in memory and stores it as a JSON file named after the
 * configured game id. initialize reads the file, then refreshes values worked out from the
 * environment: build number, days since install, platform id and payer status. Event handlers and
 * setters change the record while the app runs, and onAppPause is the only path that writes it
 * back to disk. All reads and writes go through the single applicationDataField, so initialize
 * must run first or callers see defaults instead of the persisted values.
 */
package `in`.mellavo.admon.data

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ApplicationData {
    /**
     * The only state this class holds. Every getter and setter delegates to it or to one of its
     * sub-objects (ad, banner tracking, crash, puzzle), and loadData/saveData move it to and from
     * the file.
     */
    private val applicationDataField = ApplicationDataField()

    /**
     * Recomputed from the config on every access, so each game id gets its own file; for example
     * gameId "abc" gives "abc-applicationData.json".
     */
    private val dataFileName: String
        get() = "${AdmonMediation.instance.admonConfig.gameId()}-applicationData.json"

    /**
     * Never throws. A read failure is caught by the outer handler. A parse failure is caught by
     * the inner one, which also logs the raw text, and in either case the record keeps whatever
     * values it had.
     */
    private fun loadData() {
        Logger.d(tag, "ApplicationData: loadData")
        try {
            val data = FileManager.readFile(this.dataFileName)
            Logger.d(tag, "ApplicationData: loadData: loaded - $data")
            // Content that MediationUtil.isValidString rejects is skipped silently, so a first run
            // with no file starts from the record's defaults.
            if (MediationUtil.isValidString(data)) {
                try {
                    applicationDataField.parseJson(Json.parseToJsonElement(data).jsonObject)
                } catch (e: Exception) {
                    Logger.e(tag, "ApplicationData: Could not parse data of loadData $data", e)
                }
            }
        } catch (e: Exception) {
            Logger.e(tag, "ApplicationData: Could not parse data of loadData", e)
        }
    }

    /**
     * Writes only when the serialized object passes MediationUtil.isValidJSONObject. Any failure
     * is logged and swallowed, so the pause path that calls this never fails.
     */
    private fun saveData() {
        Logger.d(tag, "ApplicationData: saveRuntime")
        try {
            val jsonObj = applicationDataField.toJson()
            if (MediationUtil.isValidJSONObject(jsonObj)) {
                FileManager.writeFile(this.dataFileName, jsonObj.toString())
            }
        } catch (e: Exception) {
            Logger.e(tag, "ApplicationData: Could not parse data of saveData", e)
        }
    }

    private fun setAppPause(flag: Boolean) {
        applicationDataField.appPause = flag
    }

    private fun setAppPauseTime() {
        applicationDataField.appPauseTime = MediationUtil.currentTimestamp
    }

    /**
     * Runs after loadData, so updateCalendarDay compares against the persisted day and session
     * count rather than defaults.
     */
    private fun updateApplicationData() {
        updateBuildNumber()
        updateCalendarDay()
        updateClientId()
        updatePayerStatus()
    }

    private fun updateBuildNumber() {
        try {
            applicationDataField.buildNumber = MediationUtil.buildNumber
        } catch (e: Exception) {
            Logger.e(tag, "ApplicationData: Could not get build number of the application", e)
        }
    }

    private fun updateCalendarDay() {
        // Both instants are rounded to midnight, so their difference is a whole number of days
        // whatever the time of day.
        val installTime = MediationUtil.getMidnightTimestamp(AdmonMediation.instance.admonConfig.installTimestamp())
        val currentTime = MediationUtil.midnightTimestamp
        // Assumes second-based timestamps, with 86400 seconds per day. For example, an install
        // midnight of 0 and a current midnight of 172800 give calendar day 2; integer division
        // truncates any remainder.
        val calendarDay = ((currentTime - installTime) / MediationConstants.AD_SECOND_IN_DAY).toInt()
        // A new day resets the session count to 1 and raises the first-session flag. On the same
        // day only the count increases, so three launches on day 2 leave it at 3.
        if (applicationDataField.calendarDay != calendarDay) {
            applicationDataField.firstSessionOfDay = true
            applicationDataField.sessionNumOfTheDay = 1
            applicationDataField.calendarDay = calendarDay
        } else {
            applicationDataField.sessionNumOfTheDay = applicationDataField.sessionNumOfTheDay + 1
        }
        Logger.d(tag, "updateCalendarDay: calendarDay - ${applicationDataField.calendarDay} sessionNumOfDay - ${applicationDataField.sessionNumOfTheDay} firstSessionOfDay - ${applicationDataField.firstSessionOfDay}")
    }

    /**
     * Android maps to 0 and iOS to 1. On any other platform the loaded client id is left
     * unchanged.
     */
    private fun updateClientId() {
        if (MediationUtil.isAndroid()) {
            applicationDataField.clientId = 0
        } else if (MediationUtil.isIOS) {
            applicationDataField.clientId = 1
        }
    }

    /**
     * Only a positive midnight-rounded purchase time marks the user as a payer. Otherwise payer
     * status and last purchase day keep their loaded values.
     */
    private fun updatePayerStatus() {
        val purchaseTime = MediationUtil.getMidnightTimestamp(AdmonMediation.instance.admonConfig.purchaseTimestamp())
        if (purchaseTime > 0) {
            applicationDataField.payerStatus = true
            val currentTime = MediationUtil.midnightTimestamp
            // Days since the purchase day. A purchase three midnights ago gives 3, and a purchase
            // today gives 0.
            val lastPurchaseDay = ((currentTime - purchaseTime) / 86400).toInt()
            applicationDataField.lastPurchaseDay = lastPurchaseDay
        }
    }

    /**
     * The three ad view flags read here and below are cleared together by onAppResume.
     */
    fun getAppOpenView(): Boolean {
        return applicationDataField.adDataField.isAppOpenView
    }

    fun getAppPause(): Boolean {
        return applicationDataField.appPause
    }

    /**
     * This string is set only through setAdAppPauseStatus, together with the pause flag.
     */
    fun getAppPauseStatus(): String {
        return applicationDataField.adAppPauseStatus
    }

    /**
     * Set only by onAppPause, so after a resume it still holds the instant of the last pause.
     */
    fun getAppPauseTime(): Long {
        return applicationDataField.appPauseTime
    }

    val appSoundStatus: Boolean
        get() = applicationDataField.appSoundStatus

    val bannerRequestTrackingFlag: Int
        get() = applicationDataField.bannerTrackingField.bannerRequestTrackingFlag

    val bannerRequestTrackingFraction: Double
        get() = applicationDataField.bannerTrackingField.bannerRequestTrackingFraction

    fun getBuildNumber(): Int {
        return applicationDataField.buildNumber
    }

    val calendarDay: Int
        get() = applicationDataField.calendarDay

    fun getClientId(): Int {
        return applicationDataField.clientId
    }

    /**
     * The crash-phase values are only stored and returned here; setCurrentPhase, setPreviousPhase
     * and setPhaseLogicToRun write them.
     */
    fun getCurrentPhase(): Int {
        return applicationDataField.crashDataField.currentPhase
    }

    fun getFirstSessionOfTheDay(): Boolean {
        return applicationDataField.firstSessionOfDay
    }

    fun getInterstitialGameViewRequestCount(): Int {
        return applicationDataField.adDataField.interstitialGameViewRequestCount
    }

    fun getInterstitialView(): Boolean {
        return applicationDataField.adDataField.isInterstitialView
    }

    fun getLastAdViewName(): String {
        return applicationDataField.adDataField.lastAdViewName
    }

    fun getLastAdViewTime(): Long {
        return applicationDataField.adDataField.lastAdViewTime
    }

    fun getLastAudioCloseTime(): Long {
        return applicationDataField.adDataField.lastAudioCloseTime
    }

    fun getLastAudioViewTime(): Long {
        return applicationDataField.adDataField.lastAudioViewTime
    }

    fun getLastAudioOptOutTime(): Long {
        return applicationDataField.adDataField.lastAudioOptOutTime
    }

    fun getLastInterstitialCloseTime(): Long {
        return applicationDataField.adDataField.lastInterstitialCloseTime
    }

    fun getLastInterstitialShowTime(): Long {
        return applicationDataField.adDataField.lastInterstitialShowTime
    }

    val lastPurchaseDay: Int
        get() = applicationDataField.lastPurchaseDay

    fun getLastRewardedVideoCloseTime(): Long {
        return applicationDataField.adDataField.lastRewardedVideoCloseTime
    }

    fun getPayerStatus(): Boolean {
        return applicationDataField.payerStatus
    }

    fun getPhaseLogicToRun(): Int {
        return applicationDataField.crashDataField.phaseLogicToRun
    }

    val popup: Boolean
        get() = applicationDataField.popup

    /**
     * Nothing in this class writes the three previous-session values, so their values come from
     * the loaded file or from the record itself.
     */
    fun getPrevSessionCoinGranted(): Int {
        return applicationDataField.adDataField.prevSessionCoinGranted
    }

    fun getPrevSessionRVCapHit(): Int {
        return applicationDataField.adDataField.prevSessionRVCapHit
    }

    fun getPrevSessionRVWatched(): Int {
        return applicationDataField.adDataField.prevSessionRVWatched
    }

    fun getPreviousPhase(): Int {
        return applicationDataField.crashDataField.previousPhase
    }

    fun getPuzzle(): Int {
        return applicationDataField.puzzleDataField.puzzle
    }

    fun getPuzzleClearThresholdStatus(): Boolean {
        return applicationDataField.puzzleDataField.puzzleClearThresholdStatus
    }

    val puzzleClearTime: Int
        get() = applicationDataField.puzzleDataField.puzzleClearTime

    /**
     * Stamped with the current time whenever the puzzle number is set, through either setPuzzle or
     * the puzzleNum key in onScreenChange.
     */
    fun getPuzzleOpenTime(): Long {
        return applicationDataField.puzzleDataField.puzzleOpenTime
    }

    val puzzleType: String
        get() = applicationDataField.puzzleDataField.puzzleType

    fun getRewardedVideoGameViewRequestCount(): Int {
        return applicationDataField.adDataField.rewardedVideoGameViewRequestCount
    }

    fun getRewardedVideoView(): Boolean {
        return applicationDataField.adDataField.isRewardedVideoView
    }

    /**
     * While an override is set (a rewarded video shown for the mystery box), it stands for the
     * current screen until clearScreenOverride.
     */
    val screen: String
        get() = applicationDataField.screenOverride.ifEmpty { applicationDataField.screen }

    fun setScreenOverride(screen: String) {
        applicationDataField.screenOverride = screen
    }

    fun clearScreenOverride() {
        applicationDataField.screenOverride = ""
    }

    /**
     * Foreground time gathered per ad type (IT, RV, AO, MP, STA) since its last close, up to the
     * latest resume; an ad close sets it back to 0.
     */
    fun getTimeSinceLastIT(): Long = applicationDataField.timeSinceLastIT

    fun setTimeSinceLastIT(time: Long) {
        applicationDataField.timeSinceLastIT = time
    }

    fun getTimeSinceLastRV(): Long = applicationDataField.timeSinceLastRV

    fun setTimeSinceLastRV(time: Long) {
        applicationDataField.timeSinceLastRV = time
    }

    fun getTimeSinceLastAO(): Long = applicationDataField.timeSinceLastAO

    fun setTimeSinceLastAO(time: Long) {
        applicationDataField.timeSinceLastAO = time
    }

    fun getTimeSinceLastMP(): Long = applicationDataField.timeSinceLastMP

    fun setTimeSinceLastMP(time: Long) {
        applicationDataField.timeSinceLastMP = time
    }

    fun getTimeSinceLastSTA(): Long = applicationDataField.timeSinceLastSTA

    fun setTimeSinceLastSTA(time: Long) {
        applicationDataField.timeSinceLastSTA = time
    }

    val sessionNumOfTheDay: Int
        get() = applicationDataField.sessionNumOfTheDay

    /**
     * updateCalendarDay does not reset this on a new day. It changes only through
     * incrementTotalSoftLaunchInADay and setTotalSoftLaunchInADay.
     */
    val totalSoftLaunchInADay: Int
        get() = applicationDataField.totalSoftLaunchInADay

    /**
     * Each counter increment reads the current value and stores it plus one, with no upper bound.
     */
    fun incInterstitialGameViewRequestCount() {
        applicationDataField.adDataField.interstitialGameViewRequestCount = applicationDataField.adDataField.interstitialGameViewRequestCount + 1
    }

    fun incRewardedVideoGameViewRequestCount() {
        applicationDataField.adDataField.rewardedVideoGameViewRequestCount = applicationDataField.adDataField.rewardedVideoGameViewRequestCount + 1
    }

    /**
     * Counts up until onRewardedVideoCapReset sets it back to 0.
     */
    fun incrementCapRVCount() {
        applicationDataField.adDataField.capRVCount = applicationDataField.adDataField.capRVCount + 1
    }

    fun incrementSessionRVWatched() {
        applicationDataField.adDataField.sessionRVWatched = applicationDataField.adDataField.sessionRVWatched + 1
    }

    private val tag: String
        get() = "Data:"

    fun incrementTotalSoftLaunchInADay() {
        applicationDataField.totalSoftLaunchInADay = applicationDataField.totalSoftLaunchInADay + 1
    }

    /**
     * Loading must come before updating. Otherwise the file's contents would overwrite the freshly
     * derived build number, day and platform values.
     */
    fun initialize() {
        Logger.d(tag, "ApplicationData: initialize")
        loadData()
        updateApplicationData()
    }

    /**
     * The pause flag and time are set before saveData, so the written file records the app as
     * paused at that moment. Changes made after the last pause exist only in memory.
     */
    fun onAppPause() {
        setAppPause(true)
        setAppPauseTime()
        saveData()
    }

    /**
     * Resume clears the pause flag and all three ad view flags but does not save and does not
     * clear the pause time.
     */
    fun onAppResume() {
        setAppPause(false)
        setInterstitialView(false)
        setRewardedVideoView(false)
        setAppOpenView(false)
    }

    /**
     * Both keys are optional. A JSON null or a value of the wrong type becomes "" or 0; for
     * example puzzleTime 12.5 fails intOrNull and is stored as 0. A non-primitive value throws
     * inside jsonPrimitive, which the catch logs, and any key after it is skipped.
     */
    fun onPuzzleClear(data: JsonObject) {
        try {
            if (data.containsKey("puzzleType")) {
                val puzzleType = data["puzzleType"]?.jsonPrimitive?.contentOrNull
                Logger.d(tag, "onPuzzleClear: puzzleType - $puzzleType")
                applicationDataField.puzzleDataField.puzzleType = data["puzzleType"]?.jsonPrimitive?.contentOrNull ?: ""
            }
            if (data.containsKey("puzzleTime")) {
                val puzzleTime = data["puzzleTime"]?.jsonPrimitive?.intOrNull
                Logger.d(tag, "onPuzzleClear: puzzleTime - $puzzleTime")
                applicationDataField.puzzleDataField.puzzleClearTime = data["puzzleTime"]?.jsonPrimitive?.intOrNull ?: 0
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "ApplicationData: Could not parse data on puzzle clear", e)
        } finally {
            applicationDataField.puzzleDataField.puzzleClearThresholdStatus = false
        }
    }

    /**
     * Counts cap hits within the session; onRewardedVideoCapReset does not touch this counter.
     */
    fun onRewardedVideoCapHit() {
        applicationDataField.adDataField.sessionRVCapHit = applicationDataField.adDataField.sessionRVCapHit + 1
    }

    fun onRewardedVideoCapReset() {
        applicationDataField.adDataField.capRVCount = 0
    }

    /**
     * Adds to the running session total instead of replacing it. Grants of 50 and then 30 raise it
     * by 80, and a missing or non-integer value adds 0.
     */
    fun onRewardedVideoCoinGranted(data: JsonObject) {
        try {
            if (data.containsKey("coinGranted")) {
                applicationDataField.adDataField.sessionCoinGranted = applicationDataField.adDataField.sessionCoinGranted + (data["coinGranted"]?.jsonPrimitive?.intOrNull ?: 0)
            }
        } catch (e: Exception) {
            Logger.e(tag, "ApplicationData: Could not parse data on rewarded video coin granted", e)
        }
    }

    /**
     * Keys are applied in order, and each applied key stays applied. If a later key holds a
     * non-primitive value, the exception stops processing there and the remaining keys are
     * ignored.
     */
    fun onScreenChange(data: JsonObject) {
        try {
            if (data.containsKey("currScreen")) {
                val screen = data["currScreen"]?.jsonPrimitive?.contentOrNull
                Logger.d(tag, "onScreenChange: screen - $screen")
                applicationDataField.screen = data["currScreen"]?.jsonPrimitive?.contentOrNull ?: ""
            }
            if (data.containsKey("isPopup")) {
                val popup = data["isPopup"]?.jsonPrimitive?.booleanOrNull
                Logger.d(tag, "onScreenChange: popup - $popup")
                applicationDataField.popup = data["isPopup"]?.jsonPrimitive?.booleanOrNull ?: false
            }
            if (data.containsKey("soundStatus")) {
                val soundStatus = data["soundStatus"]?.jsonPrimitive?.booleanOrNull
                Logger.d(tag, "onScreenChange: soundStatus - $soundStatus")
                applicationDataField.appSoundStatus = data["soundStatus"]?.jsonPrimitive?.booleanOrNull ?: false
            }
            // The open time is stamped even when the number cannot be read and 0 is stored.
            if (data.containsKey("puzzleNum")) {
                val puzzleNum = data["puzzleNum"]?.jsonPrimitive?.intOrNull
                Logger.d(tag, "onScreenChange: puzzleNum - $puzzleNum")
                applicationDataField.puzzleDataField.puzzle = data["puzzleNum"]?.jsonPrimitive?.intOrNull ?: 0
                applicationDataField.puzzleDataField.puzzleOpenTime = MediationUtil.currentTimestamp
            }
            if (data.containsKey("puzzleClearThresholdStatus")) {
                val puzzleClearThresholdStatus = data["puzzleClearThresholdStatus"]?.jsonPrimitive?.booleanOrNull
                Logger.d(tag, "onScreenChange: puzzleClearThresholdStatus - $puzzleClearThresholdStatus")
                applicationDataField.puzzleDataField.puzzleClearThresholdStatus = data["puzzleClearThresholdStatus"]?.jsonPrimitive?.booleanOrNull ?: false
            }
        } catch (e: Exception) {
            Logger.e(tag, "ApplicationData: Could not parse data on screen change", e)
        }
    }

    /**
     * Sets the pause flag and status string together. Unlike onAppPause, it records no pause time
     * and does not save.
     */
    fun setAdAppPauseStatus(appPause: Boolean, adAppPauseStatus: String) {
        applicationDataField.appPause = appPause
        applicationDataField.adAppPauseStatus = adAppPauseStatus
    }

    fun setAppOpenView(view: Boolean) {
        applicationDataField.adDataField.isAppOpenView = view
    }

    fun setBannerRequestTrackingFlag(flag: Int) {
        applicationDataField.bannerTrackingField.bannerRequestTrackingFlag = flag
    }

    fun setBannerRequestTrackingFraction(fraction: Double) {
        applicationDataField.bannerTrackingField.bannerRequestTrackingFraction = fraction
    }

    fun setBuildNumber(buildNumber: Int) {
        applicationDataField.buildNumber = buildNumber
    }

    fun setClientId(clientId: Int) {
        applicationDataField.clientId = clientId
    }

    fun setCurrentPhase(currentPhase: Int) {
        applicationDataField.crashDataField.currentPhase = currentPhase
    }

    fun setInterstitialView(view: Boolean) {
        applicationDataField.adDataField.isInterstitialView = view
    }

    fun setLastAdViewName(adViewName: String) {
        applicationDataField.adDataField.lastAdViewName = adViewName
    }

    /**
     * These timestamp setters take no argument and always record the current time from
     * MediationUtil.getCurrentTimestamp.
     */
    fun setLastAdViewTime() {
        applicationDataField.adDataField.lastAdViewTime = MediationUtil.currentTimestamp
    }

    fun setLastAudioCloseTime() {
        applicationDataField.adDataField.lastAudioCloseTime = MediationUtil.currentTimestamp
    }

    fun setLastAudioViewTime() {
        applicationDataField.adDataField.lastAudioViewTime = MediationUtil.currentTimestamp
    }

    fun setLastAudioOptOutTime() {
        applicationDataField.adDataField.lastAudioOptOutTime = MediationUtil.currentTimestamp
    }

    fun setLastInterstitialCloseTime() {
        applicationDataField.adDataField.lastInterstitialCloseTime = MediationUtil.currentTimestamp
    }

    fun setLastInterstitialShowTime() {
        applicationDataField.adDataField.lastInterstitialShowTime = MediationUtil.currentTimestamp
    }

    fun setLastRewardedVideoCloseTime() {
        applicationDataField.adDataField.lastRewardedVideoCloseTime = MediationUtil.currentTimestamp
    }

    fun setPhaseLogicToRun(phase: Int) {
        applicationDataField.crashDataField.phaseLogicToRun = phase
    }

    fun setPreviousPhase(previousPhase: Int) {
        applicationDataField.crashDataField.previousPhase = previousPhase
    }

    /**
     * Also restarts the puzzle open time, so getPuzzleOpenTime reflects when this puzzle was set.
     */
    fun setPuzzle(puzzectC: Int) {
        applicationDataField.puzzleDataField.puzzle = puzzectC
        applicationDataField.puzzleDataField.puzzleOpenTime = MediationUtil.currentTimestamp
    }

    fun setPuzzleClearThresholdStatus(puzzleClearThresholdStatus: Boolean) {
        applicationDataField.puzzleDataField.puzzleClearThresholdStatus = puzzleClearThresholdStatus
    }

    fun setRewardedVideoView(view: Boolean) {
        applicationDataField.adDataField.isRewardedVideoView = view
    }

    /**
     * Overwrites the count directly, unlike incrementTotalSoftLaunchInADay.
     */
    fun setTotalSoftLaunchInADay(totalSoftLaunchInADay: Int) {
        applicationDataField.totalSoftLaunchInADay = totalSoftLaunchInADay
    }
}
