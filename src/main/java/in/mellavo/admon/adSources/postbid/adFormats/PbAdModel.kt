/*
 * Runs a post-bid ad loading cycle for one mediation ad type, given as 1 or another value that is
 * treated as 3. `initialize` loads runtime settings, checks user eligibility and creates network
 * models. When every eligible SDK reports init, `networkInitSuccess` sends the first request.
 * After that, `checkAndSendPostBidRequest` decides whether to re-request, and `scheduleCheckTimer`
 * calls it again every `requestInterval`. The `NetworkCallbacks` handlers keep only the
 * highest-cpm ad, send loss notices to the losers and emit tracking events. Loaded network,
 * revenue, live-request count and timestamps are shared mutable state, written from callbacks and
 * from coroutines started through `ExecutorUtil`.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.postbid.CallbackInterface
import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.adSources.postbid.PostBidRuntimes
import `in`.mellavo.admon.adSources.postbid.networks.PbNetworkModel
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.constants.PostBidConstants
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.feature.historicalClient.HistoricalClient
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import java.util.Locale

import kotlin.math.max

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Base post-bid controller; subclasses supply the runtime JSON and `showRequest`, and may extend
 * `sendRequestToNetworks`.
 */
abstract class PbAdModel(
  private val mediationAdType: Int,
  val historicClient: HistoricalClient,
  val postBidAdsCallback: PostBidAds.PostBidAdsCallback,
  private val decisionMaker: MultiMediationDecisionMaker) {

  /**
   * Set by `onAppPaused` and cleared by `onAppResume`; while it is true
   * `checkAndSendPostBidRequest` sends nothing.
   */
  private var isAppPaused = false
  /**
   * Null until `initialize` runs; the many `!!` uses rely on `isUserEligible`, which becomes true
   * only after this is loaded.
   */
  protected var runtimes: PostBidRuntimes? = null
  var isUserEligible = false
  /**
   * Requests are only sent while this is true; the hidden and display-failed callbacks set it back
   * to true.
   */
  protected var isAdShowCompleted = true
  /**
   * Detached JSON copy of the ad unit that produced the current winning ad, compared by
   * `adUnitRequestId` against later responders.
   */
  private var loadedAdUnitDetails: AdUnit? = null
  protected var networkInitCompleted = false
  /**
   * Counts `onSdkInitialized` callbacks; compared against the eligible network count.
   */
  private var networkInitSuccessCount = 0
  private var checkTimerJob: Job? = null
  private var initialRequestWaitJob: Job? = null
  /**
   * Outstanding network responses for the current request; each load or fail callback decrements
   * it, and zero means the round is finished.
   */
  protected var liveRequestCount = 0
  /**
   * Network key of the current highest-cpm ad; empty means no ad is held, which is what
   * `isAdAvailable` reports.
   */
  var loadedNetwork = ""
  /**
   * Revenue of the held ad in USD per impression; tracking multiplies it by 1000 to report cpm.
   */
  var loadedRevenue = 0.0
  var sessionAdLoadOtherSources = false
  /**
   * True until the first `sendRequestToNetworks` finishes; it selects the "initial_request" reason
   * and the session-start floor.
   */
  protected var isSessionFirstRequest = true
  /**
   * Marks the next request as fresh rather than a retry; it is set after a load and cleared inside
   * `sendRequestToNetworks`.
   */
  protected var sendingFreshRequest = false
  /**
   * Incremented once per request and persisted on pause.
   */
  var requestId = 1
  /**
   * Serializes `checkReloadRequired` so concurrent callers cannot both pass the interval check and
   * send twice.
   */
  private val reloadCheckLock = Mutex()
  /**
   * Historic revenue per impression; it keeps 1.0 until the historic client reports at least one
   * impression.
   */
  private var userAverageRevenue = 1.0
  protected var requestFloor = 0.0
  /**
   * The timestamps below are epoch milliseconds, and 0 means "not yet"; tracking then reports an
   * empty string instead of a duration.
   */
  private var maxRevenueLoadTime: Long = 0
  private var lastLoadTime: Long = 0
  private var lastRequestSentTime: Long = 0
  private var lastFreshRequestTime: Long = 0
  private var lastRetryRequestTime: Long = 0
  private var currRequestLoadTime: Long = 0
  private var adDisplayTime: Long = 0
  /**
   * Reason label for the last request: "initial_request", "view_or_not_highest" or
   * "retry_request".
   */
  protected var requestReason = ""
  protected var requestTrackG = ""
  /**
   * Loaded-unit count and two placement ranks joined by "@", built in `sendRequestToNetworks`.
   */
  protected var requestTrackO = ""
  /**
   * Network models keyed by network key, in the order of `eligibleNetworks`; rebuilt on every
   * `initialize`.
   */
  protected var networkObj: MutableMap<String, PbNetworkModel> = LinkedHashMap()

  abstract fun showRequest(): Boolean

  val isAdAvailable: Boolean
    get() = loadedNetwork.isNotEmpty()

  /**
   * A null or empty result stops `initialize` early, so the user never becomes eligible and every
   * other method returns immediately.
   */
  protected abstract fun getRuntimeString(): String?
  open suspend fun initialize() {
    try {
      val strRuntime = getRuntimeString()
      if (strRuntime.isNullOrEmpty()) {
        return
      }
      Logger.d("PostBid:", "$mediationAdType: RuntimeString: $strRuntime")
      runtimes = PostBidRuntimes()
      if (!runtimes!!.loadRuntimes(strRuntime, historicClient.userPayerStatus, mediationAdType)) {
        Logger.d("PostBid:", "$mediationAdType: load runtime failure, returning..")
        return
      }
      if (!checkEligibility()) {
        Logger.d("PostBid:", "$mediationAdType: eligibility checking failure, returning..")
        return
      }
      isUserEligible = true
      Logger.d("PostBid:", "$mediationAdType: user is eligible.")
      // Network setup runs off the caller's coroutine; the nested job is a fallback in case not
      // every SDK reports init.
      ExecutorUtil.launchDefault({
        // The networks start after the runtime's init delay (seconds).
        delay(runtimes!!.initDelay * 1000L)
        // The request counter continues from the one saved at the last pause, and restarts with
        // the first session of the day.
        val requestIdFromSettings = DataBaseHelper.getFromSettings("PB_RID_$mediationAdType")
        if (!requestIdFromSettings.isNullOrEmpty()) {
          requestId = requestIdFromSettings.toInt()
        }
        if (AdmonMediation.instance.applicationData.sessionNumOfTheDay == 1) {
          requestId = 1
        }
        networkObj.clear()
        initializeNetworks()
        // With `initialRequestWaitDelay` = 5, the fallback fires 8 s after launch (5 s plus the 3
        // s buffer), unless `networkInitSuccess` cancels it first.
        val initialRequestWaitDelay = runtimes!!.initialRequestWaitDelay.toLong()
        initialRequestWaitJob = ExecutorUtil.launchDefault({
          delay(initialRequestWaitDelay * 1000)
          delay(3000) //some additional buffer for network-callback to send loadrequest.
          if (isSessionFirstRequest) {
            Logger.d("PostBid:",
                     mediationAdType.toString() + ": initial request wait delay completed, sending request.")
            sendingFreshRequest = true
            // `checkAndSendPostBidRequest` itself returns unless `networkInitCompleted` has been
            // set.
            networkInitCompleted = true
            checkAndSendPostBidRequest()
          }
        })
      })
    } catch (e: Exception) {
      Logger.e("PostBid:", "Exception occurred", e)
    }
  }

  /**
   * Only the keys "bd" and "im" get a model; any other eligible key is skipped and never appears
   * in `networkObj`.
   */
  private fun initializeNetworks() {
    if (!isUserEligible) return
    val callbacks = NetworkCallbacks()
    for (network in runtimes!!.eligibleNetworks!!) {
      if (network == "bd") {
        networkObj["bd"] = PbNetworkModel.Companion.create(callbacks, "bd")
      } else if (network == "im") {
        networkObj["im"] = PbNetworkModel.Companion.create(callbacks, "im")
      }
    }
  }

  /**
   * Invoked once per SDK init. With two eligible networks, the first call raises the count to 1
   * and returns, and the second call reaches 2 and sends. Calls after the first request has gone
   * out do nothing.
   */
  suspend fun networkInitSuccess(network: String) {
    if (!isUserEligible) return
    // the initial request waits until every eligible network has initialized
    if (++networkInitSuccessCount < runtimes!!.eligibleNetworks!!.size || !isSessionFirstRequest) {
      return
    }
    networkInitCompleted = true
    // Cancels the timed fallback from `initialize` so the first request is not sent twice.
    initialRequestWaitJob?.cancel()
    sendingFreshRequest = true
    checkAndSendPostBidRequest()
    Logger.d("PostBid:", "$mediationAdType: Initial request sending to network complete.")
  }

  /**
   * Inner class, so every callback reads and writes the enclosing controller's state directly.
   */
  internal inner class NetworkCallbacks : CallbackInterface {
    /**
     * Keeps only the best ad. If the held ad earned 0.002 and this one earns 0.003, the held
     * network gets a loss notice naming the new winner and is destroyed, and the new ad takes its
     * place. A lower bid is destroyed instead, with the held ad named as winner. Equal cpm goes to
     * the newcomer because of `>=`.
     */
    override fun onAdLoaded(adUnitId: String,
                            cpmInUSD: Double,
                            networkKey: String,
                            networkPlacement: String,
                            adArgs: String?) {
      liveRequestCount--
      currRequestLoadTime = MediationUtil.currentTimestampMs
      val adUnitDetails =
        decisionMaker.getAdUnitForAdUnitId(adUnitId)
      if (cpmInUSD >= loadedRevenue) {
        // Runs before `loadedNetwork` is overwritten so the old winner's key and ad unit are still
        // available; on the first load `loadedNetwork` is empty and the call returns at once.
        sendLossNotifAndDestroy(loadedNetwork, networkKey, cpmInUSD, loadedAdUnitDetails)
        loadedNetwork = networkKey
        loadedRevenue = cpmInUSD
        maxRevenueLoadTime = MediationUtil.currentTimestampMs
        if (adUnitDetails != null) {
          decisionMaker.updateAdInfo(adUnitDetails.name, MediationUtil.getNetworkNameForKey(networkKey),
                                     networkPlacement, adArgs, adArgs, null)
        }
        postBidAdsCallback.onAdLoaded(adUnitId, cpmInUSD, networkKey, networkPlacement, adArgs)
        if (adUnitDetails != null) {
          try {
            // The encode/decode round trip makes a new `AdUnit` instance, so later changes to the
            // decision maker's unit do not alter the stored winner.
            val json = Json.encodeToString(adUnitDetails)
            loadedAdUnitDetails = Json.decodeFromString<AdUnit>(json)
          } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
          }
        }
      } else {
        // A separate copy carries the losing network and revenue for destroy tracking without
        // touching the shared ad unit.
        var clonedAd: AdUnit? = null
        if (adUnitDetails != null) {
          try {
            val json = Json.encodeToString(adUnitDetails)
            clonedAd = Json.decodeFromString<AdUnit>(json)
            clonedAd.loadedNetwork = MediationUtil.getNetworkNameForKey(networkKey)
            clonedAd.revenue = cpmInUSD
          } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
          }
        }
        //permanently call destroy on these ads.
        sendLossNotifAndDestroy(networkKey, loadedNetwork, loadedRevenue, clonedAd)
      }
      // Only the last outstanding response finalizes the round. If the winner came from a
      // different ad unit request than this responder, the winner's copy is put back into the
      // decision maker's name map under the interstitial (type 1) or rewarded (type 3) name.
      if (liveRequestCount == 0) {
        try {
          if (loadedAdUnitDetails != null && adUnitDetails != null) {
            //if loaded adUnitDetails is not null, it has to be updated in map.
            if (loadedAdUnitDetails!!.adUnitRequestId != adUnitDetails.adUnitRequestId) {
              if (mediationAdType == MediationConstants.AD_TYPE_INTERSTITIAL) {
                decisionMaker.updateNameToAdUnitMap(
                  MediationConstants.AD_TYPE_INTERSTITIAL, PostBidConstants.INSTANCE.getPB_INTERSTITIAL_AD_UNIT_NAME(),
                  loadedAdUnitDetails)
              } else {
                decisionMaker.updateNameToAdUnitMap(
                  MediationConstants.AD_TYPE_REWARDED,
                  PostBidConstants.INSTANCE.getPB_REWARDED_AD_UNIT_NAME(), loadedAdUnitDetails)
              }
            }
          }
        } catch (e: Exception) {
          Logger.e("PostBid:", "Exception occurred", e)
        }
        adUnitDetails?.loaded = true
        // The historic client is keyed by ad unit name, so the two fixed post-bid ad unit ids are
        // mapped to their constant names.
        if ("pb_it_adUnit" == adUnitId) {
          historicClient.onAdLoaded(PostBidConstants.INSTANCE.getPB_INTERSTITIAL_AD_UNIT_NAME())
        } else if ("pb_rv_adUnit" == adUnitId) {
          historicClient.onAdLoaded(PostBidConstants.INSTANCE.getPB_REWARDED_AD_UNIT_NAME())
        }
      }
      sendNetworkLoadedTracking(networkKey, cpmInUSD)
      // Any load makes the next request count as fresh, so it is reported as
      // "view_or_not_highest".
      sendingFreshRequest = true
    }

    /**
     * Failure is reported upward only when this is the last outstanding response and nothing has
     * loaded. If an earlier response already won, the round counts as loaded for the historic
     * client, and the winner's copy is put back into the name map as in `onAdLoaded`.
     */
    override fun onAdLoadFailed(adUnitId: String, networkKey: String, errorMessage: String) {
      liveRequestCount--
      sendNetworkLoadFailTracking(networkKey, errorMessage)
      if (liveRequestCount == 0) {
        if (loadedNetwork.isEmpty()) {
          postBidAdsCallback.onAdLoadFailed(adUnitId, networkKey, errorMessage)
          if ("pb_it_adUnit" == adUnitId) {
            historicClient.onAdLoadFailed(PostBidConstants.INSTANCE.getPB_INTERSTITIAL_AD_UNIT_NAME())
          } else if ("pb_rv_adUnit" == adUnitId) {
            historicClient.onAdLoadFailed(PostBidConstants.INSTANCE.getPB_REWARDED_AD_UNIT_NAME())
          }
        } else {
          try {
            val adUnitDetails =
              decisionMaker.getAdUnitForAdUnitId(adUnitId)
            if (adUnitDetails != null) {
              // The failing unit is tracked as a load failure only when it is not the one that
              // produced the held ad.
              if (loadedAdUnitDetails != null && loadedAdUnitDetails!!.adUnitRequestId != adUnitDetails.adUnitRequestId) {
                AdmonMediation.instance.featureController.unifiedTrackingFeature
                  .loadFail(adUnitDetails, errorMessage)
                if (mediationAdType == MediationConstants.AD_TYPE_INTERSTITIAL) {
                  decisionMaker.updateNameToAdUnitMap(
                    MediationConstants.AD_TYPE_INTERSTITIAL, PostBidConstants.INSTANCE.getPB_INTERSTITIAL_AD_UNIT_NAME(),
                    loadedAdUnitDetails)
                } else {
                  decisionMaker.updateNameToAdUnitMap(
                    MediationConstants.AD_TYPE_REWARDED,
                    PostBidConstants.INSTANCE.getPB_REWARDED_AD_UNIT_NAME(), loadedAdUnitDetails)
                }
              }
              adUnitDetails.loaded = true
            }
          } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
          }
          if ("pb_it_adUnit" == adUnitId) {
            historicClient.onAdLoaded(PostBidConstants.INSTANCE.getPB_INTERSTITIAL_AD_UNIT_NAME())
          } else if ("pb_rv_adUnit" == adUnitId) {
            historicClient.onAdLoaded(PostBidConstants.INSTANCE.getPB_REWARDED_AD_UNIT_NAME())
          }
        }
      }
    }

    override fun onAdDisplayed(adUnitId: String,
                               cpmInUSD: Double,
                               network: String,
                               networkPlacement: String,
                               auctionId: Int) {
      // Recorded so `onUserRewarded` can report seconds between display and reward.
      adDisplayTime = MediationUtil.currentTimestampMs
      val trackVals = getCommonTrackingValues()
      trackVals["requestId"] = auctionId.toString()
      // Tracking reports the held network, not the `network` argument, which is still passed
      // through to the callback.
      trackVals["network"] = loadedNetwork
      trackVals["current_used_cpm"] = MediationUtil.toNonScientificString(1000 * cpmInUSD)
      trackVals["networkPlacementID"] = networkPlacement
      PostBidAds.sendPostBidTracking("view", mediationAdType, trackVals)
      postBidAdsCallback.onAdDisplayed(adUnitId, cpmInUSD, network, networkPlacement, auctionId)
    }

    override fun onAdDisplayFailed(adUnitId: String, networkPlacement: String, auctionId: Int) {
      // Runs in a coroutine because `checkAndSendPostBidRequest` suspends; marking the show
      // complete first is what lets that check send a new request.
      // The consumed ad is cleared after "view_fail" is reported with its cpm, so the next
      // request starts fresh.
      ExecutorUtil.launchDefault({
        val trackingData = getCommonTrackingValues()
        trackingData["requestId"] = auctionId.toString()
        trackingData["network"] = loadedNetwork
        trackingData["current_used_cpm"] = MediationUtil.toNonScientificString(loadedRevenue * 1000)
        trackingData["networkPlacementID"] = networkPlacement
        PostBidAds.sendPostBidTracking("view_fail", mediationAdType, trackingData)
        isAdShowCompleted = true
        postBidAdsCallback.onAdDisplayFailed(adUnitId, networkPlacement, auctionId)
        clearLoadedAd()
        checkAndSendPostBidRequest()
      })
    }

    /**
     * Reports "close", and "grant" for an interstitial unit shown in the rewarded placement (not
     * RV_BACKFILL), then clears the consumed ad so the next request starts fresh.
     */
    override fun onAdHidden(adUnitId: String, networkPlacement: String, auctionId: Int) {
      ExecutorUtil.launchDefault({
        val trackingData = getCommonTrackingValues()
        trackingData["requestId"] = auctionId.toString()
        trackingData["network"] = loadedNetwork
        trackingData["networkPlacementID"] = networkPlacement
        PostBidAds.sendPostBidTracking("close", mediationAdType, trackingData)
        val loadedAdUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId)
        if (loadedAdUnit != null && loadedAdUnit.mediationAdType == MediationConstants.AD_TYPE_INTERSTITIAL && loadedAdUnit.gamePlacement == MediationConstants.AD_GAME_PLACEMENT_REWARDED &&
            loadedAdUnit.name != "RV_BACKFILL") {
          trackingData["adDisplayTime"] =
            if (adDisplayTime == 0L) "" else ((MediationUtil.currentTimestampMs - adDisplayTime) / 1000).toInt().toString()
          PostBidAds.sendPostBidTracking("grant", mediationAdType, trackingData)
          AdmonMediation.instance.featureController.unifiedTrackingFeature.grantTracking(loadedAdUnit)
        }
        isAdShowCompleted = true
        postBidAdsCallback.onAdHidden(adUnitId, networkPlacement, auctionId)
        clearLoadedAd()
        adDisplayTime = 0
        checkAndSendPostBidRequest()
      })
    }

    override fun onAdClicked(adUnitId: String, networkPlacement: String, auctionId: Int) {
      val trackVals = getCommonTrackingValues()
      trackVals["requestId"] = auctionId.toString()
      trackVals["networkPlacementID"] = networkPlacement
      trackVals["network"] = loadedNetwork
      PostBidAds.sendPostBidTracking("click", mediationAdType, trackVals)
      postBidAdsCallback.onAdClicked(adUnitId, networkPlacement, auctionId)
    }

    override fun onUserRewarded(adUnitId: String, networkPlacement: String, auctionId: Int) {
      val trackVals = getCommonTrackingValues()
      trackVals["requestId"] = auctionId.toString()
      trackVals["network"] = loadedNetwork
      trackVals["networkPlacementID"] = networkPlacement
      // For example, a reward 12,500 ms after display is reported as "12"; the value is empty if
      // no display has been recorded.
      trackVals["adDisplayTime"] =
        if (adDisplayTime == 0L) "" else ((MediationUtil.currentTimestampMs
                                           - adDisplayTime) / 1000).toInt().toString()
      PostBidAds.sendPostBidTracking("grant", mediationAdType, trackVals)
      postBidAdsCallback.onUserRewarded(adUnitId, networkPlacement, auctionId)
    }

    override fun onSdkInitialized(network: String) {
      // `networkInitSuccess` suspends, so it is launched rather than called inline.
      ExecutorUtil.launchDefault({ networkInitSuccess(network) })
    }

    /**
     * The same value map goes out as two events: "view_request" under the given `adType`, and
     * "view_caching_cpm" under this controller's type.
     */
    fun sendViewRequestTracking(requestId: Int, adType: Int, networkPlacementId: String) {
      val commonVals = getCommonTrackingValues()
      commonVals["requestId"] = requestId.toString()
      commonVals["networkPlacementID"] = networkPlacementId
      commonVals["current_used_cpm"] = MediationUtil.toNonScientificString(loadedRevenue * 1000)
      PostBidAds.sendPostBidTracking("view_request", adType, commonVals)
      PostBidAds.sendPostBidTracking("view_caching_cpm", mediationAdType, commonVals)
    }
  }

  private fun clearLoadedAd() {
    loadedNetwork = ""
    loadedRevenue = 0.0
    loadedAdUnitDetails = null
    sendingFreshRequest = true
  }

  /**
   * Any exception counts as not eligible. Because `&&` binds tighter than `||`, the user fails if
   * `userMinDiff` is -1, if the calendar day is below `userMinDiff`, if the country list is empty,
   * or if the list is neither the wildcard nor contains the lowercased country code. With
   * countries ["us","in"], country "IN" becomes "in" and passes.
   */
  private suspend fun checkEligibility(): Boolean {
    return try {
      Logger.d("PostBid:",
               "$mediationAdType: Starting Eligibility checks")
      // a single "-1" entry in countries allows every country
      if (runtimes!!.userMinDiff == -1
          || runtimes!!.userMinDiff > AdmonMediation.instance.applicationData.calendarDay
          || runtimes!!.countries.isEmpty()
          || !(runtimes!!.countries.size == 1 && runtimes!!.countries[0] == "-1")
          && !runtimes!!.countries.contains(
          AdmonMediation.instance.admonConfig.countryCode().lowercase(Locale.ROOT))) {
        return false
      }
      val impRevVal = historicClient.getImpsRevenueSumForAdType(
        mediationAdType, runtimes!!.historicImps)
      // At least 5 historic impressions within the `historicImps` window are required.
      if (impRevVal.first < 5) {
        Logger.d("PostBid:",
                 "$mediationAdType: min imps count not satisfied, returning..")
        return false
      }
      Logger.d("PostBid:",
               "$mediationAdType: all checks complete, user eligible..")
      true
    } catch (e: Exception) {
      Logger.e("PostBid:", "Exception occurred", e)
      false
    }
  }

  /**
   * Keeps one timer at a time. Each run calls `checkAndSendPostBidRequest`, which reschedules this
   * timer, so requests repeat every `requestInterval` seconds while the user stays eligible.
   */
  private fun scheduleCheckTimer() {
    if (!isUserEligible) return
    try {
      if (checkTimerJob != null) {
        checkTimerJob!!.cancel()
      }
      checkTimerJob = ExecutorUtil.launchDefault({
        delay(runtimes!!.requestInterval.toLong() * 1000)
        Logger.d("PostBid:", mediationAdType
                             .toString() + ": Request completed, LoadedNetwork: " + loadedNetwork + ", LoadedRevenue: " + loadedRevenue)
        // Responses still pending after a full interval are abandoned before the next decision.
        if (liveRequestCount > 0) {
          terminateAllLiveRequests()
        }
        //check request condition.
        checkAndSendPostBidRequest()
      })
    } catch (e: Exception) {
      Logger.e("PostBid:", "Exception occurred", e)
    }
  }

  //method to call to check if required, send
  suspend fun checkReloadRequired() {
    if (!isUserEligible) return
    reloadCheckLock.withLock {
      // With `requestInterval` = 30, a new check happens only if nothing is pending and at least
      // 30,000 ms have passed since the last request.
      if (liveRequestCount <= 0
          && MediationUtil.currentTimestampMs - lastRequestSentTime >= runtimes!!.requestInterval * 1000) {
        checkAndSendPostBidRequest()
      }
    }
  }

  /**
   * Sends when nothing is loaded. Otherwise it re-requests only if the held ad is below the best
   * revenue loaded elsewhere for this placement and also below both thresholds. Example: held
   * 0.001, best elsewhere 0.004, average 0.002, multipliers 1.0 and 0.5 give thresholds 0.002 and
   * 0.002, so it reloads.
   */
  private suspend fun checkAndSendPostBidRequest() {
    if (!isUserEligible || !networkInitCompleted) return
    try {
      if (isAdShowCompleted && !isAppPaused) {
        if (loadedNetwork.isEmpty()) {
          sendRequestToNetworks()
        } else {
          val maxLoadedRevenue: Double =
            decisionMaker.getMaxLoadedRevenueForGamePlacement(mediationAdType)
          if (loadedRevenue < maxLoadedRevenue) {
            updateHistoricAverageRevenue()
            if (loadedRevenue < userAverageRevenue * runtimes!!.reloadCpmMultiplier1 && loadedRevenue < maxLoadedRevenue * runtimes!!.reloadCpmMultiplier2) {
              sendRequestToNetworks()
            }
          }
        }
      }
    } catch (e: Exception) {
      Logger.e("PostBid:", "Exception occurred", e)
    }
    // Reached even after a caught exception; only the early return skips rescheduling.
    scheduleCheckTimer()
  }

  /**
   * Cancels every active network request for this ad type and resets the pending count to zero.
   */
  protected fun terminateAllLiveRequests() {
    if (!isUserEligible) return
    for (key in networkObj.keys) {
      if (networkObj[key]!!.isRequestActive(mediationAdType)) {
        networkObj[key]!!.terminateRequest(mediationAdType, requestId)
      }
    }
    liveRequestCount = 0
  }

  /**
   * Bookkeeping shared by every request: it ends the previous round, stamps times, updates the
   * first ad unit's retry data and computes the floor.
   */
  protected open suspend fun sendRequestToNetworks() {
    terminateAllLiveRequests()
    // The load time of the round just ending becomes `lastLoadTime` for tracking.
    if (currRequestLoadTime != 0L) {
      lastLoadTime = currRequestLoadTime
      currRequestLoadTime = 0
    }
    // Checked in priority order: the session's first request wins over fresh, and fresh wins over
    // retry.
    requestReason = if (isSessionFirstRequest) "initial_request" else if (sendingFreshRequest) "view_or_not_highest" else "retry_request"
    requestId++
    lastRequestSentTime = MediationUtil.currentTimestampMs
    if (sendingFreshRequest) {
      lastFreshRequestTime = MediationUtil.currentTimestampMs
    } else {
      lastRetryRequestTime = MediationUtil.currentTimestampMs
    }
    val firstAdUnitName: String
    val secondAdUnitName: String
    // The first unit matches this controller's ad type, and the second is the other post-bid type,
    // used only for rank tracking.
    if (mediationAdType == MediationConstants.AD_TYPE_INTERSTITIAL) {
      firstAdUnitName = PostBidConstants.INSTANCE.getPB_INTERSTITIAL_AD_UNIT_NAME()
      secondAdUnitName = PostBidConstants.INSTANCE.getPB_REWARDED_AD_UNIT_NAME()
    } else {
      firstAdUnitName = PostBidConstants.INSTANCE.getPB_REWARDED_AD_UNIT_NAME()
      secondAdUnitName = PostBidConstants.INSTANCE.getPB_INTERSTITIAL_AD_UNIT_NAME()
    }
    val firstAdUnit = decisionMaker.getAdUnitForAdUnitName(firstAdUnitName)
    if (firstAdUnit != null) {
      // With nothing held, a fresh or first request resets the retry count. When an ad is held and
      // came from this same unit request, the data is marked "force_retry_request"; any other case
      // increments the retry count.
      if (loadedNetwork.isEmpty()) {
        if (sendingFreshRequest || isSessionFirstRequest) {
          firstAdUnit.setRequestTimeStamp()
          firstAdUnit.resetRetryCount()
          firstAdUnit.updateDataBeforeRequest(requestReason)
        } else {
          firstAdUnit.incRetryCount()
          firstAdUnit.updateDataBeforeRequest("retry_request")
        }
      } else if (loadedAdUnitDetails != null) {
        if (loadedAdUnitDetails!!.adUnitRequestId
            == firstAdUnit.adUnitRequestId) {
          firstAdUnit.setRequestTimeStamp()
          firstAdUnit.resetRetryCount()
          firstAdUnit.updateDataBeforeRequest("force_retry_request")
        } else {
          firstAdUnit.incRetryCount()
          firstAdUnit.updateDataBeforeRequest("retry_request")
        }
      }
      // Uses the previous floor; `calculateRequestFloor` below overwrites it with the new value
      // when it succeeds.
      firstAdUnit.cpmFloor = (requestFloor * 1000).toString()
    }
    sendingFreshRequest = false
    // Runs while `isSessionFirstRequest` is still true on the first request, so that request
    // always gets the session-start floor.
    calculateRequestFloor(firstAdUnitName)
    decisionMaker.sendDataBeforeAdLoad()
    requestTrackO = decisionMaker.getTotalLoadedAdUnits(mediationAdType)
      .toString() + "@" +
                    decisionMaker.getAdUnitRankForPlacement(
                      mediationAdType, firstAdUnitName) + "@" +
                    decisionMaker.getAdUnitRankForPlacement(
                      mediationAdType, secondAdUnitName)
    // Cleared last, after the floor and tracking values have used it.
    isSessionFirstRequest = false
  }

  /*
  *Calculate the request floor
  *Update requestFloor & requestTrackG with the details
   */
  private suspend fun calculateRequestFloor(firstAdUnitName: String) {
    // After-load branch, example: average 0.002 × multiplier1 1.5 = 0.003, and best elsewhere
    // 0.004 × multiplier2 0.8 = 0.0032. The max is 0.0032, so it takes "fm2" and a cpm floor of
    // 3.2. Session-start branch: 1.2 × 0.002 = 0.0024.
    if (!isUserEligible) return
    try {
      requestTrackG = if (loadedNetwork.isEmpty()) "ad_not_loaded" else "ad_not_highest"
      updateHistoricAverageRevenue()
      val firstAdUnit = decisionMaker.getAdUnitForAdUnitName(firstAdUnitName)
      if (sessionAdLoadOtherSources && !isSessionFirstRequest) {
        val maxLoadedRevenue: Double = decisionMaker.getMaxLoadedRevenueForGamePlacement(
          mediationAdType)
        Logger.d("PostBid:", mediationAdType.toString() + " maxLoadedRevenue: " + maxLoadedRevenue +
                             " multiplier1:" + runtimes!!.requestCpmMultiplier1 + " userAverage:" + userAverageRevenue +
                             " multiplier2:" + runtimes!!.requestCpmMultiplier2)
        val avgAdLoadedUSD =
          userAverageRevenue * runtimes!!.requestCpmMultiplier1
        requestFloor = max(
          avgAdLoadedUSD,
          maxLoadedRevenue * runtimes!!.requestCpmMultiplier2)
        // On a tie both candidates are equal, and the floor is labeled "fm1".
        if (requestFloor == avgAdLoadedUSD) {
          //use requestCpmMultiplier1
          requestTrackG += ("@after_load_multiplier@fm1@" + runtimes!!.requestCpmMultiplier1
                            + "@" + MediationUtil.toNonScientificString(requestFloor * 1000))
          firstAdUnit?.floorType = "fm1"
          firstAdUnit?.cpmFloorMultiplier = MediationUtil.toNonScientificString(runtimes!!.requestCpmMultiplier1)
        } else {
          //use requestCpmMultiplier2
          requestTrackG += ("@after_load_multiplier@fm2@" + runtimes!!.requestCpmMultiplier2
                            + "@" + MediationUtil.toNonScientificString(requestFloor * 1000))
          firstAdUnit?.floorType = "fm2"
          firstAdUnit?.cpmFloorMultiplier = MediationUtil.toNonScientificString(runtimes!!.requestCpmMultiplier2)
        }
        firstAdUnit?.multiplierType = "after_load_multiplier"
      } else {
        requestFloor = runtimes!!.sessionStartRequestCpmMultiplier * userAverageRevenue
        requestTrackG += ("@session_start_multiplier@fm1@" + runtimes!!.sessionStartRequestCpmMultiplier
                          + "@" + MediationUtil.toNonScientificString(requestFloor * 1000))
        firstAdUnit?.floorType = "fm1"
        firstAdUnit?.multiplierType = "session_start_multiplier"
        firstAdUnit?.cpmFloorMultiplier = MediationUtil.toNonScientificString(runtimes!!.sessionStartRequestCpmMultiplier)
      }
      firstAdUnit?.cpmFloor = MediationUtil.toNonScientificString(requestFloor * 1000)
      firstAdUnit?.userAvgCpmAtRequest = MediationUtil.toNonScientificString(userAverageRevenue * 1000)
      Logger.d("PostBid:",
               mediationAdType.toString() + " calculated Request floor is " + requestFloor)
    } catch (e: Exception) {
      Logger.e("PostBid:", "Exception occurred", e)
    }
  }

  /**
   * Average = revenue sum / impressions; for example 0.05 over 10 impressions gives 0.005. With
   * zero impressions it keeps the previous value, so no division by zero occurs.
   */
  private suspend fun updateHistoricAverageRevenue() {
    val impRevVal = historicClient.getImpsRevenueSumForAdType(
      mediationAdType, runtimes!!.historicImps)
    if (impRevVal.first == 0) {
      return
    }
    userAverageRevenue = impRevVal.second.toDouble() / impRevVal.first.toDouble()
  }

  fun onAppPaused() {
    isAppPaused = true
    // Saved under "PB_RID_" plus the ad type, for example "PB_RID_1".
    DataBaseHelper.saveToSettings("PB_RID_" + mediationAdType, requestId.toString())
  }

  fun onAppResume() {
    // Only a real pause-resume pair triggers a check, so repeated resumes send nothing.
    if (!isAppPaused) return
    isAppPaused = false
    ExecutorUtil.launchDefault({ checkAndSendPostBidRequest() })
  }

  /**
   * The parameters shadow the fields of the same names. The loser's model gets the winner's key
   * and revenue, and the loser's ad unit, if one is given, is tracked as destroyed with reason
   * "LOST_FROM_POSTBID_" plus the winner key.
   */
  fun sendLossNotifAndDestroy(loadedNetwork: String?,
                              winnerNetwork: String,
                              winnerRevenue: Double,
                              loadedAdUnitDetails: AdUnit?) {
    if (!isUserEligible) return
    try {
      if (loadedNetwork.isNullOrBlank()) return
      val lossVals = getCommonTrackingValues()
      networkObj[loadedNetwork]?.sendLossNotifAndDestroy(
        mediationAdType, winnerNetwork, winnerRevenue, lossVals)

      if (loadedAdUnitDetails != null) {
        AdmonMediation.instance.featureController.unifiedTrackingFeature
          .destroyTracking(loadedAdUnitDetails, "postBid",
                           "LOST_FROM_POSTBID_" + winnerNetwork,
                           mediationAdType)
      }
    } catch (e: Exception) {
      Logger.e("PostBid:", "Exception occurred", e)
    }
  }

  /**
   * Durations are whole seconds since each timestamp, and empty when that timestamp is still 0.
   * `freshRequestTime` has no such check and is measured from the last request of any kind.
   */
  fun getCommonTrackingValues(): MutableMap<String, String> {
    return mutableMapOf(
      "sessionCount" to AdmonMediation.instance
        .applicationData.sessionNumOfTheDay.toString(),
      "freshRequestTime" to ((MediationUtil.currentTimestampMs
                              - lastRequestSentTime) / 1000).toInt().toString(),
      "retryRequestTime" to if (lastRetryRequestTime == 0L) "" else ((MediationUtil.currentTimestampMs - lastRetryRequestTime) / 1000).toInt().toString(),
      "lastLoadTime" to if (lastLoadTime == 0L) "" else ((MediationUtil.currentTimestampMs
                                                          - lastLoadTime) / 1000).toInt().toString(),
      "average_cpm" to MediationUtil.toNonScientificString(userAverageRevenue * 1000),
      "toBeShownLoadTime" to if (maxRevenueLoadTime == 0L) "" else ((MediationUtil.currentTimestampMs - maxRevenueLoadTime) / 1000).toInt().toString())
  }

  /**
   * Tagged with the current `requestId`, so the failure is attributed to the latest request round.
   */
  fun sendNetworkLoadFailTracking(networkKey: String, errorMessage: String) {
    val loadFailedVals = getCommonTrackingValues()
    loadFailedVals["requestId"] = requestId.toString()
    loadFailedVals["network"] = networkKey
    loadFailedVals["error"] = errorMessage
    PostBidAds.sendPostBidTracking("load_fail", mediationAdType, loadFailedVals)
  }

  /**
   * Cpm is reported as `cpmInUsd × 1000`, e.g. 0.0032 becomes "3.2".
   */
  fun sendNetworkLoadedTracking(networkKey: String, cpmInUsd: Double) {
    val loadCachingCpmVal = getCommonTrackingValues()
    loadCachingCpmVal["requestId"] = requestId.toString()
    loadCachingCpmVal["network"] = networkKey
    loadCachingCpmVal["current_used_cpm"] =
      MediationUtil.toNonScientificString(cpmInUsd * 1000)
    PostBidAds.sendPostBidTracking("load", mediationAdType, loadCachingCpmVal)
  }
}
