/*
 * Wraps one ad plugin instance behind object-level calls. initialize must run first, because every
 * other method dereferences evtaVioPlugin with !! and throws while it is null. Every call also
 * needs AdmonMediationSettings.instance.activity to be set. show inflates a configured banner
 * layout over the activity and passes its views to the plugin, which requests and plays an ad on
 * the UI thread. Plugin events return through the callback object registered in initialize and are
 * forwarded to the controller reached through AdmonMediation.instance.
 */
package `in`.mellavo.admon.audio.evtaVio

import W.a_2
import W.e_2
import Y.c_2
import Y.d_2
import Y.f_2
import android.content.Context
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.evtavio.sdk.plugin.b_2
import com.evtavio.sdk.plugin.h_2
import com.google.android.material.R
import com.google.android.material.imageview.ShapeableImageView
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.Logger

object AndroidEvtaVioMediation {
  /**
   * Null until initialize runs; calling initialize again replaces it with a new instance and
   * registers callbacks on that one.
   */
  private var evtaVioPlugin: h_2? = null

  /**
   * Test mode and callbacks are set on the new instance before init receives the key, the config's
   * application id and the current activity. GDPR consent is applied last.
   */
  fun initialize(key: String, gdprConsent: Boolean) {
    evtaVioPlugin = h_2()
    evtaVioPlugin!!.setForceTestAds(AdmonMediation.instance.admonConfig.testMode())
    evtaVioPlugin!!.initCallbacks(setupCallbacksForAdLifecycle())
    val pubId = AdmonMediation.instance.admonConfig.applicationId()
    val activity = AdmonMediationSettings.instance.activity!!
    evtaVioPlugin!!.init(key, pubId, activity, true, d_2.JAVA)
    evtaVioPlugin!!.setGdpr(gdprConsent, "")
  }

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
    val adType = f_2.SKIPPABLE
    val bannerSize = c_2.MEDIUM_RECTANGLE
    // Returns false before any view work when no UI config exists for this placementId.
    val evtaVioUIConfig = AdmonMediation.instance.admonConfig.getEvtaVioUIConfig(placementId) ?: return false
    try {
      activity.runOnUiThread {
        // The layout is added over the whole content area. Its skip, timer and banner views are
        // then found by the config's ids, so those ids must resolve in the activity or !! throws.
        val view = activity.layoutInflater.inflate(evtaVioUIConfig.evtaVioBannerUi, null)
        activity.addContentView(
          view,
          ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
          )
        )
        val skipButton = activity.findViewById<TextView>(evtaVioUIConfig.adSkip)
        val cdButton = activity.findViewById<TextView>(evtaVioUIConfig.adTimerRectangle)
        val evtaVioBanner = activity.findViewById<ShapeableImageView>(evtaVioUIConfig.adRectangle)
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

  fun forceCloseAd() {
    val activity = AdmonMediationSettings.instance.activity!!
    // stopAd is run through runOnUiThread, like the playback started in show.
    activity.runOnUiThread { evtaVioPlugin!!.stopAd() }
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
  private fun setupCallbacksForAdLifecycle(): b_2 {
    return object : b_2 {
      override fun error(error: String) {
        AdmonMediation.instance.audioMediation.audioController.evtaVioController.onError(error)
      }

      override fun onAdAvailabilityRequestCompleted(result: a_2) {
        AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdAvailabilityRequestCompleted(result.adsAvailable,
          result.estimatedCpm)
      }

      override fun onAdPlaybackCompleted() {
        AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdPlaybackCompleted()
      }

      override fun onAdPlaybackPaused(pauseReason: Y.e_2) {
        AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdPlaybackPaused(pauseReason.name)
      }

      override fun onAdPlaybackResumed() {
        AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdPlaybackResumed()
      }

      override fun onAdPlaybackSkipped() {
        AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdPlaybackSkipped()
      }

      override fun onAdPlaybackStarted(audioAd: e_2) {
        AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdPlaybackStarted(
          audioAd.duration,
          audioAd.estimatedCpm,
          audioAd.estimatedRevenue
        )
      }

      override fun onAdPlaybackStopped() {
        AdmonMediation.instance.audioMediation.audioController.evtaVioController.onAdPlaybackStopped()
      }

      override fun onAdRequestCompleted(context: Context, result: e_2) {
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
