/*
 * Drives the SDK through the Unity bridge the way a Unity game would, under Robolectric.
 * startFromUnity clears the process-wide SDK's initialized flag, builds an activity with the media
 * volume raised, hands it to the settings, registers three proxy listeners that append each
 * callback to events, and initializes the bridge with UnityExample's Config. waitFor then runs the
 * main looper until events satisfy a condition or 8 s pass. The test checks the initialized
 * payload and the three show calls, waits for the audio ad to load, and only then sends the screen
 * change that should surface it.
 */
package `in`.mellavo.admon.unity

import android.app.Activity
import android.media.AudioManager
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class UnityBridgeTest {
    /**
     * Callbacks append here while waitFor reads the list from the test loop; a copy-on-write list
     * lets each read iterate over its own snapshot.
     */
    private val events = CopyOnWriteArrayList<String>()

    // Unity's listeners, as its AndroidJavaProxy objects are: every call is recorded by name.
    private inline fun <reified T> unityListener(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            events += method.name + (args?.joinToString(" ", " ") ?: "")
            // Arguments are joined with a leading space, so a call with 300 and 2 is recorded as
            // "showAudioAdToasterOnStart 300 2" and a call with no arguments as its bare name.
            // Returning null fits void methods; a listener method with a primitive return type
            // would throw on it.
            null
        } as T

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!condition()) {
            assertTrue("timed out waiting for $what: $events", System.currentTimeMillis() < end)
            // The condition is checked before each idle, so a condition that already holds returns
            // without running the looper at all.
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    private fun startFromUnity(): UnityAdmonMediation {
        AdmonMediation.instance.isInitialized = false // the SDK is one object per process
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0)
        AdmonMediationSettings.setActivity(activity)
        val bridge = UnityAdmonMediation.instance
        // Each unityListener() call takes its interface from the setCallbacks parameter it is
        // passed to, so the same helper yields all three listener types.
        bridge.setCallbacks(unityListener(), unityListener(), unityListener())
        bridge.initialize(UnityExample.Config())
        waitFor("initialization") { events.any { it.startsWith("onInitialized ") } }
        return bridge
    }

    @Test
    fun unityStartsTheSdkAndItsEventsReachUnitysListeners() {
        val bridge = startFromUnity()
        assertTrue(events.first { it.startsWith("onInitialized ") }.contains("audioSurfacing"))
        // The && stops at the first false, so a failure does not show which of the three show
        // calls returned false.
        assertTrue(bridge.showBanner() && bridge.showInterstitial() && bridge.showRewardedVideo())
        // Odeeo starts on the UI thread after onInitialized: a screen change before its ad has
        // loaded is held back (ad_not_available).
        waitFor("the audio ad to load") { AdmonMediation.instance.audioMediation.audioController.odeeoController.isAdAvailable() }
        // "puzzle" is one of Config's audio trigger screens. That is why this screen change can
        // surface the loaded audio ad.
        bridge.onAction("""{"action":"onScreenChange","currScreen":"puzzle","gridCellOverlapClearedUiVariant":2}""")
        waitFor("the audio ad events") { "onAudioAdDisplayed" in events && "showAudioAdToasterOnStart 300 2" in events }
    }
}
