package `in`.mellavo.admon.audioMediation

import android.app.Activity
import android.media.AudioManager
import `in`.crossword.wordplanet.R
import `in`.mellavo.AdsManager
import `in`.mellavo.admon.TestAdmonConfig
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.audio.odeeo.AndroidOdeeoMediation
import `in`.mellavo.admon.audioMediation.audio.model.EvtaVioUiConfig
import `in`.mellavo.admon.callbacks.AudioMediationListeners
import `in`.mellavo.admon.util.tracking.TrackingManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AudioAdsTest {
    private val host = object : AudioMediationListeners {
        val calls = CopyOnWriteArrayList<String>()
        override fun onAudioAdLoaded() { calls += "loaded" }
        override fun onAudioAdDisplayed() { calls += "displayed" }
        override fun onAudioAdClosed() { calls += "closed" }
        override fun showAudioAdToasterOnStart(intCount: Int, rvCount: Int) { calls += "toasterStart:$intCount:$rvCount" }
    }

    // network:startPuzzle:puzzleGap:adsPerPuzzle:cooldown:optOutCooldown:destroyCount
    private fun start(runtime: String, volume: Int = 10): AudioMediation {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
        AdmonMediationSettings.setActivity(activity)
        val admon = AdmonMediation.instance
        admon.admonConfig = object : TestAdmonConfig(15, mapOf("admon_audio_var1" to runtime), mapOf("admon_audioads" to 1)) {
            override fun featureAudioAdsEnabled() = true
            override fun getAudioTriggerScreens() = arrayOf("puzzle")
            override fun getAudioContinueScreens() = arrayOf("outro")
            override fun getEvtaVioUIConfig(configIndex: Int) = EvtaVioUiConfig().apply {
                evtaVioBannerUi = R.layout.evtavio_banner_ui_right
                adSkip = R.id.ad_skip_right
                adTimerRectangle = R.id.ad_timer_rectangle_right
                adRectangle = R.id.ad_rectangle_right
            }
        }
        TrackingManager::class.java.getDeclaredField("initDone").apply { isAccessible = true }.setBoolean(TrackingManager.instance, false)
        queuedTracking().clear()
        admon.audioMediation = AudioMediation()
        admon.audioMediationListeners = host
        admon.isInitialized = true
        runBlocking { admon.audioMediation.initialize(true) }
        return admon.audioMediation
    }

    @After
    fun tearDown() {
        AndroidOdeeoMediation.destroy(false)
        AdmonMediation.instance.isInitialized = false
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out waiting for $what: ${host.calls}", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    // Tracking that has not been started (as here) keeps its events in order in criticalTracking.
    @Suppress("UNCHECKED_CAST")
    private fun queuedTracking(): MutableList<List<String>> {
        val field = TrackingManager::class.java.getDeclaredField("criticalTracking")
        field.isAccessible = true
        return field.get(TrackingManager.instance) as MutableList<List<String>>
    }

    private fun tracked(): List<List<String>> = queuedTracking().toList()

    private fun showOdeeoOnScreenChange() {
        AdmonMediation.instance.onAction("""{"action":"onScreenChange","currScreen":"puzzle","gridCellOverlapClearedUiVariant":2}""")
        // The ad counts as playing (and can be cancelled) from its "view" event on, just after "displayed".
        waitFor("the ad to show") { "displayed" in host.calls && tracked().any { it[0] == "ad_tracking_audio" && it[2] == "view" && it[5] == "odeeo" } }
    }

    @Test
    fun screenChangeShowsOdeeoAdAndTellsTheHost() {
        start("1:0:0:2:0:300:3")
        showOdeeoOnScreenChange()
        waitFor("the load") { "loaded" in host.calls }
        assertTrue(host.calls.toString(), "toasterStart:300:2" in host.calls)
    }

    @Test
    fun wordClearShowsEvtaVioAd() {
        start("2:0:0:2:0:300:3")
        AdmonMediation.instance.onAction("""{"action":"onScreenChange","currScreen":"puzzle"}""")
        AdmonMediation.instance.onAction("""{"action":"onWordClear","gridCellOverlapClearedUiVariantOnWords":10}""")
        waitFor("the ad to show") { "displayed" in host.calls }
        assertTrue(host.calls.toString(), "loaded" in host.calls)
        assertTrue(tracked().any { it[0] == "ad_tracking_audio" && it[2] == "ad_trigger" && it[4] == "grid_cell_overlap" && it[5] == "evtavio" })
    }

    @Test
    fun pauseAndResumeReachThePlayingAd() {
        val audio = start("1:0:0:2:0:300:3")
        showOdeeoOnScreenChange()
        audio.onAppPause()
        audio.onAppResume()
        waitFor("pause and resume") {
            val events = tracked().filter { it[0] == "ad_tracking_audio" && it[5] == "odeeo" }.map { it[2] }
            "pause" in events && "resume" in events
        }
    }

    @Test
    fun userCancelClosesTheAdAndStartsTheOptOutCooldown() {
        val audio = start("1:0:0:2:0:300:3")
        showOdeeoOnScreenChange()
        AdsManager.setIsAudioAdCanceledByUser()
        waitFor("the close") { "closed" in host.calls }
        assertEquals("audio_ad_cooldown", audio.audioController.getHoldBackReason(2))
    }

    @Test
    fun impressionRevenueIsTracked() {
        start("1:0:0:2:0:300:3")
        showOdeeoOnScreenChange()
        waitFor("the revenue") { tracked().any { it[0] == "audio_ilrd" && it[4].startsWith("odeeo@puzzle") && it[6] == "0.002" } }
    }

    @Test
    fun rulesHoldTheAdBack() {
        val audio = start("1:0:2:1:60:300:3", volume = 0)
        val controller = audio.audioController
        val data = audio.audioMediationData!!
        assertEquals("sound_not_on", controller.getHoldBackReason(2))
        AdmonMediationSettings.instance.activity!!.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0)
        assertEquals("grid_cell_overlap", controller.getHoldBackReason(5))
        assertEquals("puzzle_gap_limit", controller.getHoldBackReason(2))
        AdmonMediation.instance.applicationData.onScreenChange(kotlinx.serialization.json.buildJsonObject {
            put("currScreen", kotlinx.serialization.json.JsonPrimitive("puzzle"))
        })
        audio.onPuzzleClear()
        audio.onPuzzleClear()
        assertEquals(2, data.audioAdPuzzleGap)
        data.numAudioSeenOnAPuzzle = 1
        assertEquals("audio_ads_seen_limit", controller.getHoldBackReason(2))
        data.numAudioSeenOnAPuzzle = 0
        controller.afterAudioAdClose()
        assertEquals("audio_ad_cooldown", controller.getHoldBackReason(2))
    }
}
