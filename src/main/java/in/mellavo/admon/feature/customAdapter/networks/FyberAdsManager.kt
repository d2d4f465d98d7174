/*
 * External-flow manager for the "fyber" network: DT Exchange (Fyber Marketplace) ad spots for
 * interstitial, rewarded and banner ads of one spot id (see ExternalNetworkAdsManager). A loaded
 * banner spot is bound into the manager's banner view.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.app.Activity
import android.widget.FrameLayout
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveUnitController

/**
 * Serves one DT Exchange request per instance. Every format creates an ad spot, attaches one unit
 * controller and requests it through the shared request listener. Interstitial and rewarded both
 * use a fullscreen controller with the same events listener, and rewarded adds a reward listener.
 * Banners also get a FrameLayout at send time, and the controller is bound into it when the
 * request succeeds. The manager holds at most one spot, and destroySpot clears the spot, both
 * controllers and the view before calling release.
 */
class FyberAdsManager(currentWFRid: String) : ExternalNetworkAdsManager(Companion, currentWFRid) {

    companion object : Starter("fyber") {
        override fun start(activity: Activity, appId: String, onStarted: () -> Unit) {
            // Any answer from initialize, whatever its status, runs onStarted and sends the
            // waiting requests.
            InneractiveAdManager.initialize(activity, appId) { onStarted() }
        }
    }

    private var adSpot: InneractiveAdSpot? = null
    private var fullscreenController: InneractiveFullscreenUnitController? = null
    private var bannerController: InneractiveAdViewUnitController? = null
    private var bannerView: FrameLayout? = null

    /**
     * Shared by every format. Only the controller attached to the spot tells the formats apart.
     */
    private val requestListener = object : InneractiveAdSpot.RequestListener {
        override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot) {
            // bannerController is null for fullscreen requests, so this safe call does nothing for
            // them. For banners, the view is filled before loaded is reported.
            bannerController?.bindView(bannerView)
            loaded()
        }
        override fun onInneractiveFailedAdRequest(adSpot: InneractiveAdSpot, errorCode: InneractiveErrorCode) = loadFailed(errorCode.name)
    }

    private val fullscreenListener = object : InneractiveFullscreenAdEventsListener {
        override fun onAdImpression(adSpot: InneractiveAdSpot) = displayed()
        override fun onAdClicked(adSpot: InneractiveAdSpot) = clicked()
        override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot) {}
        override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot) {}
        // The display error is not mapped to a code, so -1 is always reported.
        override fun onAdEnteredErrorState(adSpot: InneractiveAdSpot, error: InneractiveUnitController.AdDisplayError) = displayFailed(-1)
        override fun onAdDismissed(adSpot: InneractiveAdSpot) = hidden()
    }

    /**
     * The controller and request listener are attached before requestAd so the result reaches
     * requestListener.
     */
    private fun requestSpot(spotId: String, controller: InneractiveUnitController<*>) {
        adSpot = InneractiveAdSpotManager.get().createSpot().also {
            it.addUnitController(controller)
            it.setRequestListener(requestListener)
            it.requestAd(InneractiveAdRequest(spotId))
        }
    }

    override fun sendInterstitial(placementId: String) {
        val controller = InneractiveFullscreenUnitController().also { it.setEventsListener(fullscreenListener) }
        fullscreenController = controller
        requestSpot(placementId, controller)
    }

    override fun sendRewarded(placementId: String) {
        val controller = InneractiveFullscreenUnitController().also {
            it.setEventsListener(fullscreenListener)
            it.setRewardedListener(InneractiveFullScreenAdRewardedListener { rewarded() })
        }
        fullscreenController = controller
        requestSpot(placementId, controller)
    }

    override fun sendBanner(placementId: String) {
        val controller = InneractiveAdViewUnitController().also {
            it.setEventsListener(object : InneractiveAdViewEventsListener {
                override fun onAdImpression(adSpot: InneractiveAdSpot) = displayed()
                override fun onAdClicked(adSpot: InneractiveAdSpot) = clicked()
                override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot) {}
                override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot) {}
                // Banner display errors are dropped. The base displayFailed has no banner branch
                // in any case.
                override fun onAdEnteredErrorState(adSpot: InneractiveAdSpot, error: InneractiveUnitController.AdDisplayError) {}
            })
        }
        bannerController = controller
        // The container exists before the request, so getBannerView can return it even before any
        // ad is bound.
        bannerView = FrameLayout(activity!!)
        requestSpot(placementId, controller)
    }

    override fun showInterstitialAd(placementId: String) {
        // Reports displayFailed(-1) when no controller exists, for example before the send ran or
        // after destroySpot.
        fullscreenController?.show(activity) ?: displayFailed(-1)
    }

    /**
     * Rewarded shows through the same fullscreen controller. Rewards come from the reward listener
     * attached in sendRewarded.
     */
    override fun showRewardedAd(placementId: String) = showInterstitialAd(placementId)

    /**
     * A single cleanup path for all three formats, because the manager holds only one spot.
     */
    private fun destroySpot() {
        adSpot?.destroy()
        adSpot = null
        fullscreenController = null
        bannerController = null
        bannerView = null
        release()
    }

    override fun destroyInterstitial() = destroySpot()
    override fun destroyRewarded() = destroySpot()
    override fun destroyBanner() = destroySpot()
    override fun getBannerView() = bannerView
}
