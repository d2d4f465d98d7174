/*
 * Plays one audio ad at a time through a single shared ExoPlayer and keeps the ad's on-screen
 * controls, banners and tracking events in step with playback. initializePlayer builds and
 * prepares the player, wires click handlers and holds playback until toggleNoAdUI has set up the
 * countdown and banner, which then starts it through startPlayerWhenBannerReady and playerStart.
 * The state listener, pausePlayer, resumeAdInternal, startPlayer, skipAd and ProgressTracker drive
 * playback from there, and every path ends in releasePlayer, which clears the player and resets
 * shared state for the next ad. Tracking goes through sendEvents, which drops an event equal to
 * the one sent just before it. All state is held in this singleton and in the shared
 * PlaybackSettings, PlayerViews and PauseReasonStore objects.
 */
package com.evtavio.sdk.plugin

import android.content.Context
import android.os.Build
import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.PlayerView
import api.AudioMobApi
import callbacks.AdPlaybackReporter
import com.evtavio.sdk.init.EvtavioInstance.adType
import com.evtavio.sdk.init.EvtavioInstance.bannerType
import com.evtavio.sdk.init.EvtavioInstance.getDeviceVolume
import com.evtavio.sdk.init.EvtavioInstance.languageType
import com.evtavio.sdk.plugin.PauseReasonStore.addPauseReason
import com.evtavio.sdk.plugin.PauseReasonStore.pauseReasonList
import com.evtavio.sdk.plugin.PauseReasonStore.pauseReasonSize
import enums.AdPlaybackState
import enums.AdType
import enums.BannerSize
import enums.LanguageType
import enums.PauseReason
import enums.ToggleState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import models.AdEvent
import models.AdResponse
import models.AudioAd
import requests.EventRequest
import requests.Session
import utils.PlaybackSettings
import utils.PlaybackSettings.elapsedTimeUntilSkipAllowed
import utils.PlaybackSettings.impressionTrackingEvent
import utils.PlaybackSettings.milliToSeconds
import utils.PlaybackSettings.pauseTrackingEvent
import utils.PlaybackSettings.resumeTrackingEvent
import utils.PlaybackSettings.skipTrackingEvent
import utils.PlaybackSettings.startTrackingEvent
import utils.PlayerViews.adProgressQuarter
import utils.PlayerViews.bannerList
import utils.PlayerViews.currentVolume
import utils.PlayerViews.debugLogs
import utils.PlayerViews.downloadPhoto
import utils.PlayerViews.getSessionID
import utils.PlayerViews.list
import utils.PlayerViews.milliSecondsDivisor
import utils.PlayerViews.progressBarList
import utils.PlayerViews.setMinVolume
import utils.PlayerViews.volumeThresholdForCurrentAd

object EvtavioPlayer : PlayerControlView.ProgressUpdateListener {

    /**
     * Null whenever no ad is loaded; releasePlayer sets it back to null, and every getter below
     * treats null as "nothing playing".
     */
    var player: ExoPlayer? = null
    var audioAd: AudioAd? = null
    var adResponse: AdResponse? = null
    var a: Int = 0
    /**
     * Initial play flag and seek target for each newly built player; the code here never assigns
     * them, so every ad starts from the same item and position.
     */
    private var playWhenReady: Boolean = true
    private var currentItem: Int = 0
    private var playbackPosition: Long = 0
    var progressTracker: ProgressTracker = ProgressTracker()
    var evtavioPlugin = EvtavioPlugin()
    private val evtaVioApi = AudioMobApi()
    /**
     * Assigned in initializePlayer before the player is built, so sendEvents, which returns early
     * while player is null, never reads it before it is set.
     */
    lateinit var session: Session

    /**
     * Returns 0 when there is no player, so callers treat a missing player the same as an ad that
     * has not started.
     */
    internal fun currentPlaybackPosition(): Long {
        if (player != null)
            return player!!.currentPosition
        return 0
    }

    @get:JvmName("getTimeRemaining")
    val timeRemaining: Float
        get() {
            if (player != null)
                // ExoPlayer reports milliseconds, so the difference is divided by 1000: a 30000 ms
                // ad at 12500 ms leaves 17.5 seconds.
                return (player!!.contentDuration - (player!!.currentPosition)) / 1000f

            return 0f
        }

    @get:JvmName("isPaused")
    val isPaused: Boolean
        get() {
            if (player != null)
                // Paused means the player is not set to play when ready, which also covers a
                // player still buffering with playback held.
                return !player!!.playWhenReady
            return false
        }

    internal val isPlaying: Boolean
        get() {
            if (player != null)
                return player!!.isPlaying
            return false
        }

    internal fun hasAdBegunPlaying(): Boolean {
        if (player != null)
            // Also counts as begun once the countdown view in list[2] is visible, which
            // playerStart shows before the position moves past zero.
            return (player!!.currentPosition > 0 && (isPaused || isPlaying)) || (list[2] as TextView).visibility == View.VISIBLE
        return false
    }

    private val playbackStateListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {

                Player.STATE_IDLE -> debugLogs("player_position", "changed state to ExoPlayer.STATE_IDLE -")
                Player.STATE_BUFFERING -> debugLogs("player_position", "changed state to ExoPlayer.STATE_BUFFERING -")

                Player.STATE_READY -> {
                    // Starts progress polling each time the player becomes ready, including after
                    // buffering.
                    progressTracker.startThread()
                    if (languageType == LanguageType.JAVA) {
                        // For Java hosts, playback is suppressed again if the process is not at
                        // least STARTED or the lifecycle-paused flag is set, so an ad that becomes
                        // ready in the background stays silent.
                        if (!ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) || PlaybackSettings.isLifeCyclePaused) {
                            player?.playWhenReady = false
                        }
                        evtavioPlugin.notifyAdPlayBackStarted(audioAd!!)
                    } else {
                        CoroutineScope(Dispatchers.Main).launch {
                            AdPlaybackReporter.adPlaybackStarted(
                                AdEvent(
                                    adPlaybackState = AdPlaybackState.STARTED,
                                    audioAd = audioAd
                                )
                            )
                        }
                    }
                }

                Player.STATE_ENDED -> {
                    // The player is released before listeners are told playback completed, so a
                    // listener that starts another ad finds no old player left.
                    releasePlayer()
                    if (languageType == LanguageType.JAVA) {
                        evtavioPlugin.notifyAdPlayBackCompleted()

                    } else {
                        CoroutineScope(Dispatchers.Main).launch {
                            AdPlaybackReporter.adPlaybackCompleted(
                                AdEvent(
                                    adPlaybackState = AdPlaybackState.FINISHED
                                )
                            )
                        }
                    }
                }


            }
        }

        override fun onPlayerError(error: PlaybackException) {
            super.onPlayerError(error)
            // Clears the in-progress flag so a new ad request can be made after the failure.
            PlaybackSettings.requestInProgress = false
            evtavioPlugin.notifyAdPlayBackFailed(error.toString())
            CoroutineScope(Dispatchers.Main).launch {
                sendEvents(skipTrackingEvent)
                releasePlayer()
                AdPlaybackReporter.adPlaybackFailed(
                    AdEvent(
                        adPlaybackState = AdPlaybackState.FAILED,
                        errorMessage = error.toString()
                    )
                )
            }
        }
    }

    /**
     * Shows the skip countdown and its progress bar only while the position is still before the
     * skip threshold, then sets the player to play if it is held.
     */
    fun playerStart(player: ExoPlayer?, isFromBanner: Boolean) {
        if (currentPlaybackPosition() < elapsedTimeUntilSkipAllowed) {
            list[2].visibility = View.VISIBLE
            progressBarList[0].visibility = View.VISIBLE
        }
        if (player != null && !player.playWhenReady)
            player.playWhenReady = true
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun initializePlayer(context: Context, adResponse: AdResponse, playerView: PlayerView, audioAd: AudioAd) {

        // Order matters here: the ad and session are stored before the player exists, and the
        // listener is added before prepare so the first STATE_READY is seen.
        evtaVioApi.start(context)
        this.audioAd = audioAd
        this.adResponse = adResponse
        session = Session(sessionID = getSessionID(context))
        player = ExoPlayer.Builder(context).build()
        playerView.player = player
        player!!.setMediaItem(MediaItem.fromUri(adResponse.ad?.audioClip.toString()))
        player!!.playWhenReady = playWhenReady
        player!!.seekTo(currentItem, playbackPosition)
        player!!.addListener(playbackStateListener)
        player!!.prepare()

        // The control in list[0] lowers the volume and the control in list[3] skips the ad; both
        // banner sizes open the same click-through.
        list[0].setOnClickListener {
            setMinVolume(context)
        }
        list[3].setOnClickListener {
            evtavioPlugin.skipAd()
        }

        bannerList[0].setOnClickListener {
            clickThrough(context)
        }

        bannerList[1].setOnClickListener {
            clickThrough(context)
        }

        // A device volume below the ad's threshold skips a skippable ad at once; any other ad type
        // shows the unmute prompt and pauses with PhoneVolumeLowered.
        if (getDeviceVolume(context) < volumeThresholdForCurrentAd) {
            if (adType == AdType.SKIPPABLE) {
                evtavioPlugin.skipAd()
            } else {
                PlaybackSettings.toggleUnMutePrompt(View.VISIBLE)
                evtavioPlugin.pauseAd(PauseReason.PhoneVolumeLowered)
                if (evtavioPlugin.hasAdBegunPlaying() && PauseReasonStore.pauseReasonSize() > 0) {
                    requestAudioFocus()
                }
            }
        } else if (currentPlaybackPosition() == 0L) {
            player?.playWhenReady = false
            toggleNoAdUI(ToggleState.TRUE, context, bannerType)
            requestAudioFocus()
            // Start and impression are sent in this order; the duplicate check in sendEvents only
            // drops an event equal to the one directly before it.
            CoroutineScope(Dispatchers.Main).launch {
                sendEvents(startTrackingEvent)
                sendEvents(impressionTrackingEvent)
            }
            if (getDeviceVolume(context) < volumeThresholdForCurrentAd && adType == AdType.SKIPPABLE) {
                evtavioPlugin.skipAd()
            }
        }
        AudioMobApi().callback(context)

    }

    override fun onProgressUpdate(position: Long, bufferedPosition: Long) {}

    /**
     * Pauses are counted by reason in PauseReasonStore; isInternal separates pauses raised by the
     * SDK from those asked for by the host.
     */
    internal fun pausePlayer(isInternal: Boolean, pauseReason: PauseReason = PauseReason.PauseMethodCalled) {
        if (player != null) {
            player!!.playWhenReady = false
            addPauseReason(pauseReason)
            CoroutineScope(Dispatchers.Main).launch {
                // Runs on the main thread after this call returns, and only the first stacked
                // reason stops the tracker and sends the pause event; a pause at position 0 sends
                // none.
                if (pauseReasonSize() == 1 && player?.currentPosition != 0L) {
                    progressTracker.stopThread()
                    sendEvents(pauseTrackingEvent)
                }
            }
            evtavioPlugin.notifyAdPlayBackPaused(pauseReason)
            CoroutineScope(Dispatchers.Main).launch {
                AdPlaybackReporter.adPlaybackPaused(
                    AdEvent(
                        adPlaybackState = AdPlaybackState.PAUSED,
                        pauseReason = pauseReason
                    )
                )
            }
            // Internal pauses release audio focus when the app goes to the background; if the
            // volume control in list[0] is hidden and the volume is low, a skippable ad is skipped
            // and any other shows the unmute prompt.
            if (isInternal) {
                if (pauseReason == PauseReason.AppInBackground) {
                    evtaVioApi.abandonAudioFocus()
                }
                if (list[0].visibility == View.GONE) {
                    if (isPaused && currentVolume < volumeThresholdForCurrentAd) {
                        if (adType == AdType.SKIPPABLE) {
                            evtavioPlugin.skipAd()
                        } else {
                            PlaybackSettings.toggleUnMutePrompt(View.VISIBLE)
                        }
                    }
                }
            } else {
                // For a pause asked for by the host, audio focus is requested again once the ad
                // has begun.
                if (evtavioPlugin.hasAdBegunPlaying()) {
                    requestAudioFocus()
                }
            }
        }
    }

    /**
     * Resets UI, pause reasons and request flags even when no player exists, so it can be called
     * more than once.
     */
    internal fun releasePlayer() {
        PlaybackSettings.toggleUnMutePrompt(View.GONE)
        toggleNoAdUI(ToggleState.FALSE, bannerTypeSize = bannerType)
        pauseReasonList.clear()
        PlaybackSettings.requestInProgress = false
        // Resetting the last-sent event lets the next ad's first event pass the duplicate check in
        // sendEvents.
        PlaybackSettings.previousTrackingEvent = "previous"
        // A local copy keeps the release working on the player read at entry, and the field is
        // cleared only after focus is abandoned.
        val player = player
        if (player != null) {
            progressTracker.stopThread()
            player.release()
            evtaVioApi.abandonAudioFocus()
            this.player = null
        }
    }

    internal fun requestAudioFocus() {
        evtaVioApi.requestAudioFocus()
    }

    /**
     * Resumes only while the app is at least STARTED, and never over an explicit pause: while
     * PauseMethodCalled is stacked, all other reasons stay in place.
     */
    internal fun resumeAdInternal(context: Context) {
        if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            list[0].visibility = View.GONE
            if (!pauseReasonList.contains(PauseReason.PauseMethodCalled)) {
                pauseReasonList.clear()
                startPlayer(context)
                // The host's resume notification is raised only for an ad that had already moved
                // past position 0; a fresh ad instead gets start and impression from startPlayer.
                if (currentPlaybackPosition() > 0L)
                    evtavioPlugin.resumeAdEventBus()
            }
        }
    }


    /**
     * Drops an event that matches the last one sent, ignoring case: sending "pause" twice in a row
     * posts only once, while "pause" then "resume" then "pause" posts three times.
     */
    suspend fun sendEvents(event: String) {
        if (player == null)
            return
        if (!event.equals(PlaybackSettings.previousTrackingEvent, ignoreCase = true)) {
            PlaybackSettings.previousTrackingEvent = event
            debugLogs("events_to_view", "$event is and ${PlaybackSettings.previousTrackingEvent}")
            val eventRequest = EventRequest(
                isMuted = false,
                playBackVolume = player!!.volume
            )
            val eventSender = EventSender()
            eventSender.sendEvents(
                event = eventRequest,
                eventAction = event,
                adId = adResponse?.ad?.id.toString(),
                session = session
            )
        }
    }

    // skipping is only allowed once the skip delay has passed or the volume is below the threshold
    internal fun skipAd(currentProgress: Long, adType: AdType, isPlaying: Boolean) {
        // For example, with a 5000 ms skip delay, a call at 3000 ms returns unless the volume is
        // below the ad's threshold.
        if (currentProgress < PlaybackSettings.elapsedTimeUntilSkipAllowed && !(currentVolume < volumeThresholdForCurrentAd)) return
        // Only skippable ads that are playing or paused are skipped; a rewarded ad or a released
        // player is left alone.
        if (adType == AdType.SKIPPABLE && (isPlaying || isPaused)) {
            evtavioPlugin.notifyAdPlayBackSkipped()
            CoroutineScope(Dispatchers.Main).launch {
                sendEvents(skipTrackingEvent)
                AdPlaybackReporter.adPlaybackSkipped(AdEvent(adPlaybackState = AdPlaybackState.SKIPPED))
                // Release runs after the skip event inside the coroutine, because sendEvents does
                // nothing once the player is null.
                releasePlayer()
            }

        }
    }

    /**
     * Acts only on a held player; a player already set to play is left untouched, so repeated
     * calls send no extra events.
     */
    internal fun startPlayer(context: Context) {
        if (player != null && !player!!.playWhenReady) {
            if (list.size > 0 && player != null) {
                list[0].visibility = View.GONE
                toggleNoAdUI(ToggleState.TRUE, context, bannerType)
            }
            // The position is read before playback is allowed, so position 0 picks start and
            // impression while any later position restarts the tracker and sends resume.
            val playbackPosition = currentPlaybackPosition()
            requestAudioFocus()
            if (!player!!.playWhenReady)
                player!!.playWhenReady = true

            if (playbackPosition == 0L) {
                CoroutineScope(Dispatchers.Main).launch {
                    sendEvents(startTrackingEvent)
                    sendEvents(impressionTrackingEvent)
                }

            } else {
                progressTracker.startThread()
                CoroutineScope(Dispatchers.Main).launch {
                    sendEvents(resumeTrackingEvent)
                }
            }
        }
    }

    /**
     * Only a fresh ad is started; the player is captured now and handed to playerStart on the main
     * thread.
     */
    private fun startPlayerWhenBannerReady(isFromBanner: Boolean) {
        if (currentPlaybackPosition() == 0L) {
            val player = player
            CoroutineScope(Dispatchers.Main).launch {
                playerStart(player, isFromBanner)
            }
        }
    }

    /**
     * TRUE fills in the countdown and shows the banner for the given size, starting a fresh ad;
     * FALSE hides the countdown, progress bar, skip control and both banners.
     */
    internal fun toggleNoAdUI(toggle: ToggleState, context: Context? = null, bannerTypeSize: BannerSize? = null) {

        if (list.size > 0) {
            if (ToggleState.TRUE == toggle) {

                // Rewarded ads show their full duration, while other ads show the skip delay and
                // fill the progress bar to that delay.
                if (adType == AdType.REWARDED) {
                    try {
                        list[2].text = audioAd?.duration?.toInt().toString()
                    } catch (e: Exception) {
                        print(e)
                    }
                } else {
                    list[2].text = (elapsedTimeUntilSkipAllowed / milliToSeconds).toString()
                    progressBarList[0].max = (elapsedTimeUntilSkipAllowed / milliSecondsDivisor).toInt()
                    progressBarList[0].progress = (elapsedTimeUntilSkipAllowed / milliSecondsDivisor).toInt()
                }

                // With no banner image the view in list[1] is shown instead, and playback still
                // starts; a banner size other than the two handled here neither shows a banner nor
                // starts playback.
                if (adResponse?.ad?.bannerImage.isNullOrEmpty()) {
                    list[1].visibility = View.VISIBLE
                    startPlayerWhenBannerReady(false)
                } else if (bannerTypeSize == BannerSize.MEDIUM_RECTANGLE) {
                    // context is required on this path; the default null passed by releasePlayer
                    // is only used with FALSE.
                    downloadPhoto(
                        bannerList[1],
                        context = context!!,
                        adResponse?.ad?.bannerImage.toString(),
                        bannerList[1]
                    )
                    bannerList[1].visibility = View.VISIBLE
                    startPlayerWhenBannerReady(false)
                } else if (bannerTypeSize == BannerSize.MOBILE_LEADERBOARD) {
                    downloadPhoto(
                        bannerList[0],
                        context = context!!,
                        adResponse?.ad?.bannerImage.toString(),
                        bannerList[0]
                    )
                    bannerList[0].visibility = View.VISIBLE
                    startPlayerWhenBannerReady(false)
                }
            } else {
                list[1].visibility = View.INVISIBLE
                list[2].visibility = View.GONE
                progressBarList[0].visibility = View.GONE
                list[3].visibility = View.GONE
                bannerList[0].visibility = View.GONE
                bannerList[1].visibility = View.GONE
            }
        }
    }

    /**
     * Polls the player on the Handler's looper and posts tracking events as the ad passes its
     * progress points.
     */
    class ProgressTracker : Runnable {

        /**
         * The no-argument Handler binds to the looper of the thread that creates this tracker.
         */
        private val handler = Handler()

        override fun run() {
            // Skips a skippable ad as soon as the volume falls below the threshold and does not
            // post the next poll.
            if (adType == AdType.SKIPPABLE && currentVolume < volumeThresholdForCurrentAd) {
                EvtavioPlugin().skipAd()
                return
            }
            val playerTime = if (player != null) player!!.currentPosition else null
            // adProgressQuarter maps the position and duration to an event name, or "no_action"
            // when nothing new is due.
            val currentAction = adProgressQuarter(
                playerTime,
                player!!.contentDuration
            )
            if (!currentAction.equals(
                    "no_action",
                    ignoreCase = true
                )
            ) CoroutineScope(Dispatchers.Main).launch {
                sendEvents(currentAction)
            }

            if (currentAction.equals(
                    "complete",
                    ignoreCase = true
                )
            ) {
                stopThread()
                return
            }

            // Posts the next poll 1 ms later, so progress events follow the position closely.
            handler.postDelayed(this, 1)
        }

        fun startThread() {
            handler.post(this)
        }

        /**
         * Removes pending polls only; a poll already running can still post its event.
         */
        fun stopThread() = handler.removeCallbacks(this)

    }

    /**
     * The redirect token for the ad is fetched only while a player exists, so clicks after release
     * do nothing.
     */
    internal fun clickThrough(context: Context) {
        CoroutineScope(Dispatchers.Main).launch {
            if (player != null) {
                val eventSender = EventSender()
                eventSender.getRedirectTokenResponse(context, adResponse?.ad?.id.toString())
            }
        }
    }


}
