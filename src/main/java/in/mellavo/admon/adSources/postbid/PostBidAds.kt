/*
 * Wraps the post-bid interstitial and rewarded ad formats behind one gate. The suspend initialize
 * call must succeed before any other member does work; until then every public method and callback
 * returns early, false or nothing. During setup the decision maker and tracking handler are stored
 * in the companion, so all instances share them. Both formats are then built with one shared
 * PostBidAdsCallback. Their events come back through that callback, are mapped from ad unit id to
 * AdUnit, and are forwarded to the decision maker, while show, availability and lifecycle requests
 * are routed to a format by ad unit name or eligibility.
 */
package `in`.mellavo.admon.adSources.postbid

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.postbid.adFormats.PbInterstitial
import `in`.mellavo.admon.adSources.postbid.adFormats.PbRewarded
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.constants.PostBidConstants
import `in`.mellavo.admon.feature.historicalClient.HistoricalClient
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

class PostBidAds {
    /**
     * Set true only at the end of a successful initialize, and reset to false if initialize
     * throws. Every other member checks it first.
     */
    private var isInitialized = false
    /**
     * Assigned inside initialize. Reading either format before assignment throws, but
     * isInitialized can only become true after both have been assigned.
     */
    private lateinit var pbInterstitial: PbInterstitial
    private lateinit var pbRewarded: PbRewarded

    // Forwards post-bid ad events to the decision maker; the ad source id is 3
    inner class PostBidAdsCallback : CallbackInterface {
        override fun onUserRewarded(adUnitId: String, networkPlacement: String, adType: Int) {
            if (!isInitialized) {
                return
            }
            // Events for ad unit ids the decision maker does not know are dropped silently. The
            // same lookup guards every callback below.
            val adUnit: AdUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return
            decisionMaker.onUserRewarded(adUnit.name)
        }

        override fun onAdDisplayed(
            adUnitId: String, revenue: Double, network: String,
            networkPlacement: String, adType: Int
        ) {
            if (!isInitialized) {
                return
            }
            val adUnit: AdUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return
            // A display is reported twice: first through onAdDisplayed, then through
            // onRevenuePaid, which gets the revenue both as a Double and as a non-scientific
            // string.
            decisionMaker.onAdDisplayed(3, adUnit.name, revenue)
            decisionMaker.onRevenuePaid(
                3,
                adUnit.name,
                revenue,
                true,
                MediationUtil.toNonScientificString(revenue),
                "",
                "",
                network
            )
        }

        override fun onAdHidden(adUnitId: String, networkPlacement: String, adType: Int) {
            if (!isInitialized) {
                return
            }
            val adUnit: AdUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return
            decisionMaker.onAdHidden(3, adUnit.name)
            // The game placement is cleared once the ad is gone, so the next show does not carry
            // the old placement. onAdDisplayFailed does the same.
            adUnit.resetGamePlacement()
        }

        override fun onAdLoaded(
            adUnitId: String, revenue: Double, networkKey: String,
            networkPlacement: String, adArgs: String?
        ) {
            if (!isInitialized) {
                return
            }
            val adUnit: AdUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return
            decisionMaker.onAdLoaded(3, adUnit.name, revenue)
        }

        override fun onAdDisplayFailed(
            adUnitId: String,
            networkPlacement: String,
            adType: Int
        ) {
            if (!isInitialized) {
                return
            }
            val adUnit: AdUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return
            decisionMaker.onAdDisplayFailed(3, adUnit.name, "display_failed")
            adUnit.resetGamePlacement()
        }

        override fun onAdClicked(adUnitId: String, networkPlacement: String, adType: Int) {
            if (!isInitialized) {
                return
            }
            val adUnit: AdUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return
            decisionMaker.onAdClicked(3, adUnit.name)
        }

        override fun onAdLoadFailed(adUnitId: String, networkKey: String, errorMessage: String) {
            if (!isInitialized) {
                return
            }
            val adUnit: AdUnit = decisionMaker.getAdUnitForAdUnitId(adUnitId) ?: return
            decisionMaker.onAdLoadFailed(3, adUnit.name, errorMessage)
        }

        /**
         * Left empty, so network SDK start-up is not forwarded anywhere.
         */
        override fun onSdkInitialized(network: String) {
        }
    }

    /**
     * Marks that another ad source loaded this ad type in the current session. Ad type 1 goes to
     * the interstitial format and 3 to the rewarded format; any other value is ignored.
     */
    fun adLoadedOtherSourcesCallback(adtype: Int) {
        if (!isInitialized) {
            return
        }
        when (adtype) {
            MediationConstants.AD_TYPE_INTERSTITIAL ->
                pbInterstitial.sessionAdLoadOtherSources = true
            MediationConstants.AD_TYPE_REWARDED ->
                pbRewarded.sessionAdLoadOtherSources = true
        }
    }

    /**
     * Both formats are checked in turn. Because each check is a suspend call, the interstitial
     * check finishes before the rewarded one starts.
     */
    suspend fun checkReloadRequired() {
        if (!isInitialized) {
            return
        }
        pbInterstitial.checkReloadRequired()
        pbRewarded.checkReloadRequired()
    }

    /**
     * Returns early, leaving isInitialized false, when the feature is off, the current phase is
     * above 0, or the user is eligible for neither format. The decision maker and tracking handler
     * are set before the phase check, so sendPostBidTracking still works when the phase stops
     * setup.
     */
    suspend fun initialize(
        decisionMakerNative: MultiMediationDecisionMaker,
        historicClient: HistoricalClient
    ) {
        try {
            if (!AdmonMediation.instance.admonConfig.featurePostBidEnabled()) {
                Logger.d("PostBid:", " Feature not enabled in game, returning")
                return
            }
            Logger.d("PostBid:", " starting initialization.")
            decisionMaker = decisionMakerNative
            postBidTracking = PostBidTrackingHandler(decisionMaker)
            if (AdmonMediation.instance.applicationData.getCurrentPhase() > 0) {
                Logger.d(
                    "PostBid:",
                    " limited adTypes phase greater than 0, returning.."
                )
                return
            }
            val pbAdsCallback = PostBidAdsCallback()

            // init interstitial
            try {
                pbInterstitial = PbInterstitial(pbAdsCallback, historicClient, decisionMakerNative)
                pbInterstitial.initialize()
            } catch (e: Exception) {
                Logger.e("PostBid:", "", e)
            }
            try {
                pbRewarded = PbRewarded(pbAdsCallback, historicClient, decisionMakerNative)
                pbRewarded.initialize()
            } catch (e: Exception) {
                Logger.e("PostBid:", "", e)
            }
            // Setup succeeds if either format is eligible. For example, an eligible rewarded
            // format with an ineligible interstitial still sets isInitialized to true.
            if (!pbInterstitial.isUserEligible && !pbRewarded.isUserEligible) {
                Logger.d(
                    "PostBid:",
                    " user not eligible for any adType, returning.."
                )
                return
            }
            isInitialized = true
            Logger.d("PostBid:", " marking initialization complete: " + isInitialized)
            // The init event records the session number of the day, and it is sent before the
            // decision maker is told that post-bid setup is complete.
            TrackingManager.instance
                .track(
                    "ad_tracking_pb",
                    "",
                    "code_init_callback",
                    "",
                    AdmonMediation.instance.applicationData.sessionNumOfTheDay.toString(),
                    "",
                    ""
                )
            decisionMakerNative.postBidInitComplete()
        } catch (e: Exception) {
            // Any exception during setup leaves the object uninitialized, so all later calls
            // become no-ops.
            isInitialized = false
            Logger.e("PostBid:", "Exception occurred", e)
        }
    }

    /**
     * Only the two post-bid unit names match. Any other name, or a call made before
     * initialization, yields false.
     */
    fun isAnyAdUnitAvailable(adUnitName: String): Boolean {
        if (!isInitialized) {
            return false
        }
        return if (adUnitName == PostBidConstants.INSTANCE.getPB_INTERSTITIAL_AD_UNIT_NAME()) {
            pbInterstitial.isAdAvailable
        } else if (adUnitName == PostBidConstants.INSTANCE.getPB_REWARDED_AD_UNIT_NAME()) {
            pbRewarded.isAdAvailable
        } else false
    }

    /**
     * Reports each format's eligibility, but only after initialization; before that both
     * properties read false.
     */
    val isItEnabledForUser: Boolean
        get() = if (!isInitialized) {
            false
        } else pbInterstitial.isUserEligible
    val isRvEnabledForUser: Boolean
        get() = if (!isInitialized) {
            false
        } else pbRewarded.isUserEligible

    fun getIsInitialized(): Boolean {
        return isInitialized
    }

    /**
     * Pause events reach only the formats the user is eligible for. onAppResume below follows the
     * same rule.
     */
    fun onAppPause() {
        if (!isInitialized) {
            return
        }
        if (pbInterstitial.isUserEligible) {
            pbInterstitial.onAppPaused()
        }
        if (pbRewarded.isUserEligible) {
            pbRewarded.onAppPaused()
        }
    }

    fun onAppResume() {
        if (!isInitialized) {
            return
        }
        if (pbInterstitial.isUserEligible) {
            pbInterstitial.onAppResume()
        }
        if (pbRewarded.isUserEligible) {
            pbRewarded.onAppResume()
        }
    }

    /**
     * Returns whatever the matching format's showRequest returns, and false for an unknown name or
     * before initialization.
     */
    fun showAnyAdUnitAvailable(adUnitName: String): Boolean {
        if (!isInitialized) {
            return false
        }
        Logger.d("PostBid:", "sending show request to $adUnitName")
        return if (adUnitName == PostBidConstants.INSTANCE.getPB_INTERSTITIAL_AD_UNIT_NAME()) {
            pbInterstitial.showRequest()
        } else if (adUnitName == PostBidConstants.INSTANCE.getPB_REWARDED_AD_UNIT_NAME()) {
            pbRewarded.showRequest()
        } else false
    }

    companion object {
        /**
         * These live in the companion, so the most recent initialize call sets them for every
         * instance and for the static tracking function.
         */
        private lateinit var decisionMaker: MultiMediationDecisionMaker
        private lateinit var postBidTracking: PostBidTrackingHandler

        /**
         * Drops the event silently until initialize has created the handler, which happens only
         * when the post-bid feature is enabled.
         */
        fun sendPostBidTracking(trackC: String, failReason: Int, trackingData: Map<String, String>) {
            if (::postBidTracking.isInitialized) {
                postBidTracking.sendPostBidTracking(trackC, failReason, trackingData)
            }
        }
    }
}
