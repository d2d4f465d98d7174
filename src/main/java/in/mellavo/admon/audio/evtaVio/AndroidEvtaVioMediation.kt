/*
 * Wraps one ad plugin instance behind object-level calls. initialize must run first, because every
 * other method dereferences evtaVioPlugin with !! and throws while it is null. Every call also
 * needs AdmonMediationSettings.instance.activity to be set. show inflates a configured banner
 * layout over the activity and passes its views to the plugin, which requests and plays an ad on
 * the UI thread. Plugin events return through the callback object registered in initialize and are
 * forwarded to the controller reached through AdmonMediation.instance.
 */
package `in`.mellavo.admon.audio.evtaVio

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.evtavio.sdk.plugin.EvtavioPlugin
import com.evtavio.sdk.plugin.EvtavioPluginCallbacks
import com.google.android.material.R
import com.google.android.material.imageview.ShapeableImageView
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.Logger
import enums.AdType
import enums.BannerSize
import enums.LanguageType
import enums.PauseReason
import models.AdAvailability
import models.AudioAd

object AndroidEvtaVioMediation {
  /**
   * Null until initialize runs; calling initialize again replaces it with a new instance and
   * registers callbacks on that one.
   */
  private var evtaVioPlugin: EvtavioPlugin? = null

  /**
   * Test mode and callbacks are set on the new instance before init receives the key, the config's
   * application id and the current activity. GDPR consent is applied last.
   */
  fun initialize(key: String, gdprConsent: Boolean) {
    evtaVioPlugin = EvtavioPlugin()
    evtaVioPlugin!!.setForceTestAds(AdmonMediation.instance.admonConfig.testMode())
    evtaVioPlugin!!.initCallbacks(setupCallbacksForAdLifecycle())
    val pubId = AdmonMediation.instance.admonConfig.applicationId()
    val activity = AdmonMediationSettings.instance.activity!!
    evtaVioPlugin!!.init(key, pubId, activity, true, LanguageType.JAVA)
    evtaVioPlugin!!.setGdpr(gdprConsent, "")
    // The plugin has no initialization callback: init returning is its report that it started.
    AdmonMediation.instance.audioMediation.audioController.evtaVioController.onSdkInitialized()
  }

  /**
   * Last answer of the plugin's availability request, read synchronously by the platform.
   */
  var isAdAvailable = false
  var estimatedCpm = 0f

  /**
   * Returns nothing. The onAdAvailabilityRequestCompleted handler below forwards adsAvailable and
   * estimatedCpm to the controller.
   */
  fun updateAvailability() {
    evtaVioPlugin!!.getJavaAdAvailability(AdmonMediationSettings.instance.activity!!)
  }

  /**
   * The return value means the request was handed off, not that an ad played. If show is called
   * off the UI thread, the block is only posted, so exceptions inside it, such as a null from
   * findViewById hitting !!, are thrown later on the UI thread and never reach this catch.
   */
  fun show(placementId: Int): Boolean {
    val activity = AdmonMediationSettings.instance.activity!!
    // These views are created outside any layout and passed to the plugin alongside the views
    // found in the inflated banner.
    val titleTextView = TextView(activity)
    val cdTextView = TextView(activity)
    val progressBar = ProgressBar(activity)
    val themedContext = ContextThemeWrapper(activity, R.style.l)
    val parent = ShapeableImageView(themedContext)
    val adType = AdType.SKIPPABLE
    val bannerSize = BannerSize.MEDIUM_RECTANGLE
    // Returns false before any view work when no UI config exists for this placementId.
    val evtaVioUIConfig = AdmonMediation.instance.admonConfig.getEvtaVioUIConfig(placementId) ?: return false
    try {
      activity.runOnUiThread {
        // The layout is added over the whole content area in place of the previous ad's. Its skip,
        // timer and banner views are then found by the config's ids, so those ids must resolve in
        // the layout or !! throws.
        val view = activity.layoutInflater.inflate(evtaVioUIConfig.evtaVioBannerUi, null)
        (bannerView?.parent as? ViewGroup)?.removeView(bannerView)
        bannerView = view
        activity.addContentView(
          view,
          ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
          )
        )
        val skipButton = view.findViewById<TextView>(evtaVioUIConfig.adSkip)
        val cdButton = view.findViewById<TextView>(evtaVioUIConfig.adTimerRectangle)
        val evtaVioBanner = view.findViewById<ShapeableImageView>(evtaVioUIConfig.adRectangle)
        evtaVioPlugin!!.getRequestAndPlayAd(
          activity,
          titleTextView,
          cdTextView,
          cdButton!!,
          progressBar,
          skipButton!!,
          parent,
          evtaVioBanner!!,
          adType,
          bannerSize
        )
      }
    } catch (e: Exception) {
      Logger.e("Audio:", "EvtaVio: exception in showAd:", e)
      return false
    }
    return true
  }

  private var bannerView: View? = null

  private fun removeBannerView() {
    val view = bannerView ?: return
    bannerView = null
    view.post { (view.parent as? ViewGroup)?.removeView(view) }
  }

  fun forceCloseAd() {
    val activity = AdmonMediationSettings.instance.activity!!
    // stopAd is run through runOnUiThread, like the playback started in show.
    activity.runOnUiThread { evtaVioPlugin!!.stopAd() }
    removeBannerView()
  }

  fun pauseAd() {
    // Pausing and resuming both call the lifecycle method before the ad method; both need the
    // current activity except pauseLifeCycle.
    evtaVioPlugin!!.pauseLifeCycle()
    evtaVioPlugin!!.pauseAd(AdmonMediationSettings.instance.activity!!)
  }

  fun resumeAd() {
    evtaVioPlugin!!.resumeLifeCycle(AdmonMediationSettings.instance.activity!!)
    evtaVioPlugin!!.resumePausedAd(AdmonMediationSettings.instance.activity!!)
  }

  /**
   * Each handler only forwards to evtaVioController and turns plugin objects into plain values.
   * The pause reason becomes its enum name, and playback start passes duration, estimated CPM and
   * estimated revenue.
   */
  private fun setupCallbacksForAdLifecycle(): EvtavioPluginCallbacks {
    return object : EvtavioPluginCallbacks {
      override fun error(error: String) {
        AdmonMediation.instance.audioMediation.audioController.evtaVioController.onError(error)
      }

      override fun onAdAvailabilityRequestCompleted(result: AdAvailability) {
        isAdAvailable = result.adsAvailable ?: false
        estimatedCpm = result.estimatedCpm ?: 0f
        AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdAvailabilityRequestCompleted(result.adsAvailable,
          result.estimatedCpm)
      }

      override fun onAdPlaybackCompleted() {
        removeBannerView()
        AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdPlaybackCompleted()
      }

      override fun onAdPlaybackPaused(pauseReason: PauseReason) {
        AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdPlaybackPaused(pauseReason.name)
      }

      override fun onAdPlaybackResumed() {
        AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdPlaybackResumed()
      }

      override fun onAdPlaybackSkipped() {
        removeBannerView()
        AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdPlaybackSkipped()
      }

      override fun onAdPlaybackStarted(audioAd: AudioAd) {
        AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdPlaybackStarted(
          audioAd.duration,
          audioAd.estimatedCpm,
          audioAd.estimatedRevenue
        )
      }

      override fun onAdPlaybackStopped() {
        AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdPlaybackStopped()
      }

      override fun onAdRequestCompleted(context: Context, result: AudioAd) {
        // Only estimatedCpm from the result is passed on to the controller.
        AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdRequestCompleted(result.estimatedCpm)
      }

      override fun onAdRequestFailed(error: String) {
        AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdRequestFailed(error)
      }

      override fun onAdRequestStarted() {
        AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdRequestStarted()
      }
    }
  }
}
