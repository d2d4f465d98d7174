/*
 * Closes a showing ad programmatically after a delay that depends on the user's cohort bucket,
 * with separate settings for interstitial, rewarded and mid puzzle placements. initialize loads
 * the runtime string picked by the experiment variant, then runs the eligibility checks for each
 * ad kind, then works out each kind's delay. onAdDisplayed starts the timers. closeCurrentAd
 * closes the ad only when a grant flag and a time flag are both set, the app is paused and the ad
 * was not clicked. onAppResume cancels the timers and clears those flags, so the flags describe
 * only the ad currently showing.
 */
package `in`.mellavo.admon.feature.forceClose

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Job

class ForceClose : FeatureInterface {
  /**
   * Set only in onAdDisplayed, to the delay chosen for the placement. It stays -1 until then, and
   * becomes -1 for an unrecognised placement.
   */
  var forceCloseTime: Int = -1
    private set
  private val forceCloseRuntime = ForceCloseRuntime()
  private val forceCloseConfig = ForceCloseConfig()

  // Force close time in seconds for the user's cohort bucket
  private var itForceCloseTime = 0
  private var rvForceCloseTime = 0
  private var midItForceCloseTime = 0
  private var rvInItForceCloseTime = 0
  private var rvInMidItForceCloseTime = 0

  /**
   * Set by loadRuntime when each kind's runtime parses. updateEligibility runs a kind's checks
   * only when its flag is true.
   */
  private var itRuntimeStatus = false
  private var rvRuntimeStatus = false
  private var midItRuntimeStatus = false

  /**
   * Becomes true after a forced close and is not cleared by onAppResume, so it stays true for the
   * rest of the instance's life.
   */
  private var didForceCloseAd = false

  // FeatureEnabled
  private var isItFeatureEnabled = false
  private var isRvFeatureEnabled = false
  private var isMidItFeatureEnabled = false

  /**
   * The three per-ad conditions that closeCurrentAd tests. onAppResume resets all of them.
   */
  private var isAdClicked = false
  private var isForceCloseTimeReached = false
  private var isGrantApproved = false

  /**
   * The jobs are kept so onAppResume can cancel any timer that has not fired yet.
   */
  private var runningAdGrantJob: Job? = null
  private var runningForceCloseJob: Job? = null

  /**
   * Called from both timers and from onUserRewarded, so whichever call sets the last missing flag
   * triggers the close. After a close, the grant and time flags are cleared, so a repeated call
   * does nothing until both are set again.
   */
  private fun closeCurrentAd() {
    Logger.d(
        TAG,
        "ForceClose: closing current ad " +
            "isAdClicked - $isAdClicked " +
            "isAppPause - ${AdmonMediation.instance.applicationData.getAppPause()} " +
            "grantApproved - $isGrantApproved " +
            "onForceCloseTimeReached - $isForceCloseTimeReached")

    if (!isAdClicked &&
        AdmonMediation.instance.applicationData.getAppPause() &&
        isGrantApproved &&
        isForceCloseTimeReached) {
      AdmonMediation.instance.featureController.featurePlatform.forceCloseAd()
      didForceCloseAd = true
      isGrantApproved = false
      isForceCloseTimeReached = false
    }
  }

  // Placement ids: 1 is interstitial, 3 is w2e, 5 is mid puzzle
  private fun forceCloseTimeBasedOnPlacement(
      gamePlacement: Int,
      isRvInIt: Boolean,
      isRvInMidIt: Boolean
  ): Int {
    // Example: placement 1 showing a rewarded ad returns rvInItForceCloseTime. Placement 5 uses
    // rvInMidItForceCloseTime only when that value is not -1, otherwise it falls back to
    // midItForceCloseTime. Any other placement returns -1, which onAdDisplayed treats as not
    // eligible.
    when (gamePlacement) {
      MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL -> {
        return if (isRvInIt) {
          rvInItForceCloseTime
        } else {
          itForceCloseTime
        }
      }
      MediationConstants.AD_GAME_PLACEMENT_REWARDED -> {
        return rvForceCloseTime
      }
      MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE -> {
        return if (isRvInMidIt && rvInMidItForceCloseTime != -1) {
          rvInMidItForceCloseTime
        } else {
          midItForceCloseTime
        }
      }
      else -> {
        return -1
      }
    }
  }

  /**
   * True once any ad kind has passed eligibility. onAdClicked and onUserRewarded use it as their
   * gate.
   */
  private val isFeatureStarted: Boolean
    get() = isItFeatureEnabled || isRvFeatureEnabled || isMidItFeatureEnabled

  private fun isItFeatureEnabled(): Boolean {
    return isItFeatureEnabled
  }
  private fun isMidItFeatureEnabled(): Boolean {
    return isMidItFeatureEnabled
  }
  private fun isRvFeatureEnabled(): Boolean {
    return isRvFeatureEnabled
  }

  /**
   * The placement's kind must be enabled. Then either the runtime network setting is "all" (in any
   * case), which allows every network, or the network name must appear in the list read from
   * config.
   */
  private fun shouldCloseAd(gamePlacement: Int, networkName: String): Boolean {
    return when (gamePlacement) {
      MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL -> {
        // interstitial
        (isItFeatureEnabled() &&
            (forceCloseRuntime.itEnabledNetworks.equals("all", true) ||
                forceCloseConfig.itEnabledNetworkFromJson.contains(networkName)))
      }
      MediationConstants.AD_GAME_PLACEMENT_REWARDED -> {
        (isRvFeatureEnabled() &&
            (forceCloseRuntime.rvEnabledNetworks.equals("all", true) ||
                forceCloseConfig.rvEnabledNetworkFromJson.contains(networkName)))
      }
      MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE -> {
        (isMidItFeatureEnabled() &&
            (forceCloseRuntime.midItEnabledNetworks.equals("all", true) ||
                forceCloseConfig.midItEnabledNetworkFromJson.contains(networkName)))
      }
      else -> {
        false
      }
    }
  }

  /**
   * The eligibility size checks keep the bucket list and the time list the same length, so the
   * index FeatureUtil returns for the bucket list also fits the time list.
   */
  private fun updateForceCloseTime(
      whichCohortBucket: List<Int>,
      eligibleForceCloseTime: List<Int>
  ): Int {
    return eligibleForceCloseTime[FeatureUtil.getCohortBucketIndex(whichCohortBucket)]
  }

  /**
   * Every check runs, even after one fails, so all failures are reported together; each adds a tag
   * and a value ending in '@'. Example: switch off and sizes 3 vs 2 gives missing
   * "ad_switch@feature_runtime@" and values "false@3_2@". Only when every check passes is the
   * interstitial kind enabled.
   */
  private fun updateItEligibility() {
    var eligible: Boolean = true

    val missingParameters: StringBuilder = StringBuilder()
    val eligibilityValues: StringBuilder = StringBuilder()

    if (!forceCloseRuntime.itSwitch) {
      missingParameters.append("ad_switch@")

      eligibilityValues.append("${forceCloseRuntime.itSwitch}@")

      eligible = false
    }

    if (!FeatureUtil.isUserPayerFlagEligible(forceCloseRuntime.itPayerFlag)) {

      missingParameters.append("payer_flag@")

      eligibilityValues.append("${AdmonMediation.instance.applicationData.getPayerStatus()}@")

      eligible = false
    }

    /**
     * Checks that the force close time lists and the cohort bucket list have the same size, else
     * the feature is not eligible.
     */
    if (forceCloseRuntime.itCohortBucket.size != forceCloseRuntime.itForceCloseTime.size) {

      missingParameters.append("feature_runtime@")

      eligibilityValues.append(
          "${forceCloseRuntime.itCohortBucket.size}_${forceCloseRuntime.itForceCloseTime.size}@")

      eligible = false
    }

    // The rewarded-in-interstitial times are indexed with the same interstitial bucket in
    // updateSessionValues, so this list needs the same length too.
    if (forceCloseRuntime.itCohortBucket.size !=
        forceCloseRuntime.forceCloseRvInItTime.size) {

      missingParameters.append("feature_runtime@")

      eligibilityValues.append(
          "${forceCloseRuntime.itCohortBucket.size}_${forceCloseRuntime.forceCloseRvInItTime.size}@")

      eligible = false
    }

    FeatureHealth.checkEligibility(
        FEATURE_UNIQUE_ID,
        eligible,
        missingParameters.toString(),
        eligibilityValues.toString())

    if (!eligible) return

    isItFeatureEnabled = true

    Logger.d(TAG, "ForceClose: interstitial: feature enabled")
  }

  /**
   * Same checks as the interstitial kind, applied to the mid puzzle lists and reported under
   * "ForceCloseMP".
   */
  private fun updateMidItEligibility() {
    var eligible: Boolean = true

    val missingParameters: StringBuilder = StringBuilder()
    val eligibilityValues: StringBuilder = StringBuilder()

    if (!forceCloseRuntime.midItSwitch) {
      missingParameters.append("ad_switch@")

      eligibilityValues.append("${forceCloseRuntime.midItSwitch}@")

      eligible = false
    }

    if (!FeatureUtil.isUserPayerFlagEligible(forceCloseRuntime.midItPayerFlag)) {

      missingParameters.append("payer_flag@")

      eligibilityValues.append("${AdmonMediation.instance.applicationData.getPayerStatus()}@")

      eligible = false
    }

    /**
     * Checks that the force close time lists and the cohort bucket list have the same size, else
     * the feature is not eligible.
     */
    if (forceCloseRuntime.midItCohortBucket.size != forceCloseRuntime.midItForceCloseTime.size) {

      missingParameters.append("feature_runtime@")

      eligibilityValues.append(
          "${forceCloseRuntime.midItCohortBucket.size}_${forceCloseRuntime.midItForceCloseTime.size}@")

      eligible = false
    }

    // The rewarded-in-mid-puzzle times share the mid puzzle bucket index, so their length must
    // match that bucket list.
    if (forceCloseRuntime.midItCohortBucket.size !=
        forceCloseRuntime.forceCloseRvInMidItTime.size) {

      missingParameters.append("feature_runtime@")

      eligibilityValues.append(
          "${forceCloseRuntime.midItCohortBucket.size}_${forceCloseRuntime.forceCloseRvInMidItTime.size}@")

      eligible = false
    }

    FeatureHealth.checkEligibility(
        "ForceCloseMP",
        eligible,
        missingParameters.toString(),
        eligibilityValues.toString())

    if (!eligible) return

    isMidItFeatureEnabled = true

    Logger.d(TAG, "ForceClose: midPuzzleAds: feature enabled")
  }

  /**
   * The rewarded kind has one time list, so only one size check is needed, reported under
   * "ForceCloseRV".
   */
  private fun updateRvEligibility() {
    var eligible: Boolean = true

    val missingParameters: StringBuilder = StringBuilder()
    val eligibilityValues: StringBuilder = StringBuilder()

    if (!forceCloseRuntime.rvSwitch) {
      missingParameters.append("ad_switch@")

      eligibilityValues.append("${forceCloseRuntime.rvSwitch}@")

      eligible = false
    }

    if (!FeatureUtil.isUserPayerFlagEligible(forceCloseRuntime.rvPayerFlag)) {

      missingParameters.append("payer_flag@")

      eligibilityValues.append("${AdmonMediation.instance.applicationData.getPayerStatus()}@")

      eligible = false
    }

    /**
     * Checks that the force close time list and the cohort bucket list have the same size, else
     * the feature is not eligible.
     */
    if (forceCloseRuntime.rvCohortBucket.size != forceCloseRuntime.rvForceCloseTime.size) {

      missingParameters.append("feature_runtime@")

      eligibilityValues.append(
          "${forceCloseRuntime.rvCohortBucket.size}_${forceCloseRuntime.rvForceCloseTime.size}@")

      eligible = false
    }

    FeatureHealth.checkEligibility(
        "ForceCloseRV",
        eligible,
        missingParameters.toString(),
        eligibilityValues.toString())

    if (!eligible) return

    isRvFeatureEnabled = true

    Logger.d(TAG, "ForceClose: video: feature enabled")
  }

  /**
   * Only enabled kinds get a delay. A disabled kind keeps its 0 default, but shouldCloseAd stops
   * that kind before the value is ever used.
   */
  private fun updateSessionValues() {
    if (isItFeatureEnabled()) {
      itForceCloseTime =
          updateForceCloseTime(
              whichCohortBucket = forceCloseRuntime.itCohortBucket,
              eligibleForceCloseTime = forceCloseRuntime.itForceCloseTime)

      rvInItForceCloseTime =
          updateForceCloseTime(
              whichCohortBucket = forceCloseRuntime.itCohortBucket,
              eligibleForceCloseTime = forceCloseRuntime.forceCloseRvInItTime)
    }

    if (isRvFeatureEnabled()) {
      rvForceCloseTime =
          updateForceCloseTime(
              whichCohortBucket = forceCloseRuntime.rvCohortBucket,
              eligibleForceCloseTime = forceCloseRuntime.rvForceCloseTime)
    }

    if (isMidItFeatureEnabled()) {
      midItForceCloseTime =
          updateForceCloseTime(
              whichCohortBucket = forceCloseRuntime.midItCohortBucket,
              eligibleForceCloseTime = forceCloseRuntime.midItForceCloseTime)

      rvInMidItForceCloseTime =
          updateForceCloseTime(
              whichCohortBucket = forceCloseRuntime.midItCohortBucket,
              eligibleForceCloseTime = forceCloseRuntime.forceCloseRvInMidItTime)
    }
  }

  fun didForceCloseAd(): Boolean = didForceCloseAd

  /**
   * The order matters. updateSessionValues reads the enabled flags that updateEligibility sets.
   * When no runtime loads, everything returns early, including forceCloseConfig.initialize.
   */
  override suspend fun initialize() {
    Logger.d(TAG, "ForceClose: initialize")

    if (!loadRuntime()) return

    updateEligibility()

    updateSessionValues()

    forceCloseConfig.initialize()
  }

  /**
   * For each kind, both candidate strings must be valid before either is used. Variant 1 picks
   * set1 and variant 2 picks set2; any other variant leaves the chosen string empty, and that
   * empty string is still passed to the loader. Returns true when at least one kind loaded.
   */
  override fun loadRuntime(): Boolean {

    var videoRuntimeString = ""
    var interstitialRuntimeString = ""
    var midPuzzleRuntimeString = ""

    // interstitial
    var ab1String = AdmonMediation.instance.admonConfig.getRuntime("admon_force_close_inter_set1")
    var ab2String = AdmonMediation.instance.admonConfig.getRuntime("admon_force_close_inter_set2")

    val abTest = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_inter_force_close")

    if (MediationUtil.isValidString(ab1String) && MediationUtil.isValidString(ab2String)) {
      when (abTest) {
        1 -> {
          interstitialRuntimeString = ab1String
        }
        2 -> {
          interstitialRuntimeString = ab2String
        }
      }
      itRuntimeStatus = forceCloseRuntime.loadItRuntime(interstitialRuntimeString)
    }

    // w2e
    var ab3String = AdmonMediation.instance.admonConfig.getRuntime("admon_force_close_w2e_set1")
    var ab4String = AdmonMediation.instance.admonConfig.getRuntime("admon_force_close_w2e_set2")

    if (MediationUtil.isValidString(ab3String) && MediationUtil.isValidString(ab4String)) {
      val abTestForRuntime =
          AdmonMediation.instance.admonConfig.getExperimentVariant("admon_w2e_force_close")

      when (abTestForRuntime) {
        1 -> {
          videoRuntimeString = ab3String
        }
        2 -> {
          videoRuntimeString = ab4String
        }
      }
      rvRuntimeStatus = forceCloseRuntime.loadRvRuntime(videoRuntimeString)
    }

    // interMid/Midpuzzle
    var ab5String = AdmonMediation.instance.admonConfig.getRuntime("admon_force_close_inter_mid_set1")
    var ab6String = AdmonMediation.instance.admonConfig.getRuntime("admon_force_close_inter_mid_set2")

    // The mid puzzle set is chosen with the interstitial experiment variant, so interstitial and
    // mid puzzle always follow the same variant.
    if (MediationUtil.isValidString(ab5String) && MediationUtil.isValidString(ab6String)) {
      when (abTest) {
        1 -> {
          midPuzzleRuntimeString = ab5String
        }
        2 -> {
          midPuzzleRuntimeString = ab6String
        }
      }
      midItRuntimeStatus = forceCloseRuntime.loadMidItRuntime(midPuzzleRuntimeString)
    }

    // Reports one combined status along with the three chosen strings joined by "&&".
    FeatureHealth.checkRuntime(
        "ForceClose",
        (itRuntimeStatus || rvRuntimeStatus || midItRuntimeStatus),
        "${interstitialRuntimeString}&&${videoRuntimeString}&&${midPuzzleRuntimeString}",
        forceCloseRuntime.toString(),
    )

    if (!itRuntimeStatus && !rvRuntimeStatus && !midItRuntimeStatus) return false

    return true
  }

  /**
   * Flags are only ever switched on here. No shown path turns a kind off again once it is enabled.
   */
  override suspend fun updateEligibility() {
    Logger.d(TAG, "ForceClose: updateEligibility")
    if (itRuntimeStatus) updateItEligibility()

    if (rvRuntimeStatus) updateRvEligibility()

    if (midItRuntimeStatus) updateMidItEligibility()
  }

  /**
   * A click blocks the close in closeCurrentAd until onAppResume clears the flag.
   */
  fun onAdClicked() {
    if (!isFeatureStarted) return

    isAdClicked = true
  }

  /**
   * A rewarded ad (type 3) shown at placement 1 or 5 is handled only when the matching runtime
   * flag allows it. Otherwise the method returns before scheduling anything.
   */
  fun onAdDisplayed(gamePlacement: Int, networkName: String, adType: Int) {

    val verifiedAdType = (adType == MediationConstants.AD_TYPE_REWARDED) && (gamePlacement == MediationConstants.AD_GAME_PLACEMENT_REWARDED)

    val rvShowInItFlag = (adType == MediationConstants.AD_TYPE_REWARDED) && (gamePlacement == MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL)

    val rvShowInMidItFlag = (adType == MediationConstants.AD_TYPE_REWARDED) && (gamePlacement == MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE)

    if (rvShowInItFlag && !forceCloseRuntime.forceCloseRvInIt) return

    if (rvShowInMidItFlag && !forceCloseRuntime.showRvAsMidPuzzleAd) return

    if (!shouldCloseAd(gamePlacement, networkName)) return

    Logger.d(TAG, "ForceClose: Ad eligible for force close")

    // A rewarded ad at placement 3 is approved only after 15 seconds, or earlier through
    // onUserRewarded. Every other case is approved at once, leaving only the time condition to
    // wait for.
    if (verifiedAdType) {
      runningAdGrantJob =
          ExecutorUtil.scheduleTask(
              { isGrantApproved = true; closeCurrentAd() },
              15000L,
              {
                Logger.e(TAG, "Could not schedule grant approved from force close", it)
              })
    } else {
      isGrantApproved = true
    }

    // Example: placement 1 showing a rewarded ad with rvInItForceCloseTime 20 schedules the close
    // after 20 × 1000 = 20000 ms.
    forceCloseTime =
        forceCloseTimeBasedOnPlacement(
            gamePlacement, isRvInIt = rvShowInItFlag, isRvInMidIt = rvShowInMidItFlag)

    if (forceCloseTime == -1) {
      Logger.d(TAG, "ForceClose this gamePlacement is not eligible for ForceClose")
      return
    }

    Logger.d(TAG, "ForceClose: closing ad in $forceCloseTime seconds")

    runningForceCloseJob =
        ExecutorUtil.scheduleTask(
            {
              isForceCloseTimeReached = true
              closeCurrentAd()
            },
            forceCloseTime * 1000L,
            {
              Logger.e(TAG, "Could not schedule force close of ad", it)
            })
  }

  /**
   * Cancelling here means a timer cannot close anything after the user returns. didForceCloseAd is
   * deliberately left unchanged.
   */
  fun onAppResume() {
    runningAdGrantJob?.let { if (it.isActive) it.cancel() }
    runningForceCloseJob?.let { if (it.isActive) it.cancel() }

    runningAdGrantJob = null
    runningForceCloseJob = null

    isAdClicked = false
    isForceCloseTimeReached = false
    isGrantApproved = false
  }

  /**
   * This only decides whether to try. closeCurrentAd still requires the app to be paused, the time
   * reached and no click before it closes anything.
   */
  fun onUserRewarded() {
    if (AdmonMediation.instance.applicationData.getAppPause() ||
      isFeatureStarted) {
      isGrantApproved = true
      closeCurrentAd()
    } else return
  }

  /**
   * Exposes the runtime flag that also lets a rewarded ad shown at placement 5 be force-closed in
   * onAdDisplayed.
   */
  val rvShownAsMidPuzzleFlag: Boolean
    get() = forceCloseRuntime.showRvAsMidPuzzleAd

  private companion object {

    const val TAG = "Feature:"

    const val FEATURE_UNIQUE_ID = "ForceCloseIT"
  }
}
