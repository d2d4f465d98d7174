/*
 * Runs the audio ad path through repeated launches of AppActivity, several within one test. launch
 * swaps new ApplicationData, Mediation and AudioMediation into the shared AdmonMediation instance,
 * clears the script-call list, writes the saved experiment and runtime and waits for the SDK to
 * start, so what the SDK saved is what carries from one launch to the next. settle waits for the
 * SDK's queued state work, and waitFor idles the main looper between short sleeps. After each
 * test, tearDown sets OdeeoStandIn.fill back on and calls AndroidOdeeoMediation.destroy(false).
 */
package `in`.mellavo.admon.audioMediation

import android.media.AudioManager
import android.view.View
import io.odeeo.sdk.OdeeoStandIn
import `in`.crossword.wordplanet.R
import `in`.mellavo.AdsManager
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.Mediation
import `in`.mellavo.admon.audio.odeeo.AndroidOdeeoMediation
import `in`.mellavo.admon.audioMediation.audio.AudioController
import `in`.mellavo.admon.data.ApplicationData
import `in`.mellavo.admon.util.ExecutorUtil
import kotlinx.coroutines.runBlocking
import org.cocos2dx.javascript.AppActivity
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge
import org.cocos2dx.lib.Cocos2dxLocalStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AudioAdsTest {
    private lateinit var app: ActivityController<AppActivity>

    @After
    fun tearDown() {
        // rulesHoldTheAdBack turns fill off; this puts it back even when that test fails.
        OdeeoStandIn.fill = true
        AndroidOdeeoMediation.destroy(false)
    }

    /**
     * A launch of the app with the audio runtime saved by the script side
     * (network:startPuzzle:puzzleGap:adsPerPuzzle:cooldown:optOutCooldown:destroyCount): the SDK
     * starts anew from AppActivity and reads back what the last launch saved.
     */
    private fun launch(runtime: String, volume: Int = 10): AudioController {
        val admon = AdmonMediation.instance
        // The last launch's work (its pause, the SDKs' callbacks) is done before its process ends.
        ShadowLooper.idleMainLooper()
        // Runs after the looper is idled, so work the looper handed to the SDK's queue is done too
        // before its objects are swapped.
        settle()
        // Cleared so scriptGot counts only this launch's calls; the tests compare against exact
        // counts such as 1.
        Cocos2dxJavascriptJavaBridge.evaluated.clear()
        // Marking the SDK uninitialized and swapping in new data objects lets the next start
        // behave like a cold launch.
        admon.isInitialized = false
        admon.applicationData = ApplicationData()
        admon.mediation = Mediation()
        admon.audioMediation = AudioMediation()
        app = Robolectric.buildActivity(AppActivity::class.java).setup()
        // A volume of 0 lets a test start with sound off.
        app.get().getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
        Cocos2dxLocalStorage.setItem("planet_experiments.json", """{"arr":[{"expName":"admon_audioads","chosenVariant":"1"}]}""")
        // Saved under admon_audio_var1, the key for variant 1 chosen in the experiments item
        // above.
        Cocos2dxLocalStorage.setItem("planet_runtime.json", """{"admon_audio_var1":"$runtime"}""")
        AdsManager.updateSessionInfo("""{"hasConsent":true,"userPuzzleNum":3}""")
        waitFor("the SDK to start") { admon.isInitialized }
        return admon.audioMediation.audioController
    }

    /** Waits for the SDK's work queued so far (its callbacks run one at a time on one thread). */
    private fun settle() = runBlocking { ExecutorUtil.launchState({}).join() }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!condition()) {
            assertTrue("timed out waiting for $what: ${Cocos2dxJavascriptJavaBridge.evaluated}", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    /**
     * Matches only at the start of a call and returns a count, unlike AdsManagerTest's check.
     */
    private fun scriptGot(call: String): Int = Cocos2dxJavascriptJavaBridge.evaluated.count { it.startsWith("adsManagerObj.$call(") }

    @Test
    fun aCancelledAdStaysCancelledAcrossARestart() {
        // Cooldown 0 and opt-out cooldown 300 in the runtime's fields.
        val audio = launch("1:0:0:2:0:300:3")
        waitFor("the audio ad to load") { audio.getHoldBackReason(2) == "" }
        AdsManager.onScreenChange("""{"action":"onScreenChange","currScreen":"puzzle","gridCellOverlapClearedUiVariant":2}""")
        waitFor("the audio ad") { scriptGot("afterAudioAdView") == 1 }
        // Lets the controller mark the ad as playing before the cancel, or the cancel would find
        // nothing to close.
        settle()
        AdsManager.setIsAudioAdCanceledByUser()
        waitFor("the close") { scriptGot("afterAudioAdClose") == 1 }
        // The show's view-fail check (10 s on) finds an ad that played: it shows nothing again.
        val end = System.currentTimeMillis() + 11000
        // Keeps idling for 11 s, so the check due 10 s after the show has passed before the view
        // count is read again.
        while (System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        // Still one view: the check did not show a second ad.
        assertEquals(1, scriptGot("afterAudioAdView"))
        app.pause()
        // The next launches read back the close (cooldown 30 s) and the opt-out (300 s).
        assertEquals("audio_ad_cooldown", launch("1:0:0:2:30:0:3").getHoldBackReason(2))
        // Cooldown 0 and opt-out 300: the user's cancel holds the ad back through the 300 s
        // opt-out, still reported as audio_ad_cooldown.
        assertEquals("audio_ad_cooldown", launch("1:0:0:2:0:300:3").getHoldBackReason(2))
    }

    @Test
    fun wordClearShowsEvtaVioAdAndASkipTakesItsBannerOff() {
        // The network field is 2 here, where the other tests use 1.
        launch("2:0:0:2:0:300:3")
        AdsManager.onScreenChange("""{"action":"onScreenChange","currScreen":"puzzle"}""")
        // The ad comes from the word clear action, after the puzzle screen is set.
        AdsManager.onAction("""{"action":"onWordClear","gridCellOverlapClearedUiVariantOnWords":10}""")
        waitFor("the ad to show") { scriptGot("afterAudioAdView") == 1 }
        // Clicking the skip view over the banner is the skip; the wait passes once that view is
        // gone from the layout.
        app.get().findViewById<View>(R.id.ad_skip_banner_overlap_right).performClick()
        waitFor("the banner to go") { app.get().findViewById<View>(R.id.ad_skip_banner_overlap_right) == null }
    }

    @Test
    fun rulesHoldTheAdBack() {
        // Puzzle gap 2 and one ad per puzzle, with sound off.
        val audio = launch("1:0:2:1:0:300:3", volume = 0)
        val data = AdmonMediation.instance.audioMediation.audioMediationData!!
        // Sound is checked before the puzzle gap: with volume 0 its reason wins, though the gap is
        // also unmet.
        assertEquals("sound_not_on", audio.getHoldBackReason(2))
        app.get().getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0)
        // For variant 5 the grid-cell overlap reason comes before the puzzle gap.
        assertEquals("grid_cell_overlap", audio.getHoldBackReason(5))
        // No puzzle cleared yet, so the gap of 2 is unmet.
        assertEquals("puzzle_gap_limit", audio.getHoldBackReason(2))
        AdsManager.onScreenChange("""{"action":"onScreenChange","currScreen":"puzzle"}""")
        AdsManager.onAction("""{"action":"onPuzzleClear"}""")
        AdsManager.onAction("""{"action":"onPuzzleClear"}""")
        // Two clears meet the gap of 2.
        waitFor("two puzzle clears") { data.audioAdPuzzleGap == 2 }
        data.numAudioSeenOnAPuzzle = 1
        // One ad already seen reaches the limit of one per puzzle.
        assertEquals("audio_ads_seen_limit", audio.getHoldBackReason(2))
        data.numAudioSeenOnAPuzzle = 0
        waitFor("the audio ad to load") { audio.getHoldBackReason(2) == "" }
        OdeeoStandIn.fill = false
        // With fill off the reason changes at once, without waiting for a reload.
        assertEquals("ad_not_available", audio.getHoldBackReason(2))
    }
}
