/*
 * Runs AdmonMediation under Robolectric against an HttpServer on the loopback address, which
 * records each tracking upload and acknowledges the whole batch. The tests cover initialize
 * results for a known and an unknown game id, pause and resume times, screen changes, and the path
 * of an ad event from its stored queue to the upload. The server starts once for the class and its
 * address goes into the tracking host property. Each test calls initialize, which resets the
 * shared singleton and waits for a callback. waitFor then polls, running the main looper between
 * checks, until the expected effect appears or 20 seconds pass.
 */
package `in`.mellavo.admon

import android.app.Activity
import `in`.mellavo.admon.callbacks.MediationListeners
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.tracking.TrackingManager
import `in`.mellavo.admon.util.tracking.model.TrackingDataStore
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AdmonMediationTest {
    companion object {
        private lateinit var server: HttpServer
        /**
         * The server's handler thread appends while the test thread reads, so the list needs to be
         * safe for concurrent use.
         */
        private val received = CopyOnWriteArrayList<String>()

        /**
         * Tracking server stand-in on this machine: keeps each upload and acknowledges every event
         * of the batch ({"s":"true","a":"sync","d":{"savedCount","trackId","lastSync"}}).
         */
        @BeforeClass @JvmStatic
        fun startServer() {
            // Port 0 lets the system pick a free port, which is read back from server.address.port
            // below.
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/") { exchange ->
                val body = URLDecoder.decode(exchange.requestBody.readBytes().decodeToString(), "UTF-8")
                received += body
                // Strips the "data=" form prefix and takes the "d" object. A missing "d", "tr" or
                // "tid" makes the !! throw inside the handler.
                val d = Json.parseToJsonElement(body.removePrefix("data=")).jsonObject["d"]!!.jsonObject
                // savedCount is the number of '^' characters in tr; for example, "a^b^" gives 2.
                // tid is echoed back as trackId.
                val saved = d["tr"]!!.jsonPrimitive.content.count { it == '^' }
                val answer = "{\"s\":\"true\",\"a\":\"sync\",\"d\":{\"savedCount\":$saved," +
                    "\"trackId\":${d["tid"]!!.jsonPrimitive.content},\"lastSync\":1}}"
                // answer.length counts chars, which equals the byte count only while the answer
                // stays ASCII, as these digits and fixed keys do.
                exchange.sendResponseHeaders(200, answer.length.toLong())
                exchange.responseBody.use { it.write(answer.toByteArray()) }
            }
            server.start()
            System.setProperty("server.track.tracking-host.example", "http://127.0.0.1:${server.address.port}")
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.stop(0)
            System.clearProperty("server.track.tracking-host.example")
        }
    }

    /**
     * Safe for concurrent use because the listener may append from a thread other than the one
     * reading in waitFor.
     */
    private val calls = CopyOnWriteArrayList<String>()

    private val listeners = object : MediationListeners {
        override fun onInitializationFailed() { calls += "failed" }
        override fun onInitialized(data: String) { calls += "initialized:$data" }
    }

    /**
     * The uid u-1 in hashParams is what the pause test later finds in the upload.
     */
    private fun config(gid: Int) = TestAdmonConfig(gid, hashParams = "{\"uid\":\"u-1\"}", wallet = 10, install = 1_700_000_000L)

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            // Fails once 20 seconds have passed, printing the callbacks received so far.
            assertTrue("timed out waiting for $what: $calls", System.currentTimeMillis() < end)
            // Runs tasks posted to the main looper so that work waiting on the main thread can
            // finish while the test sleeps.
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /**
     * Initializes the SDK (again) with the given game id and waits for the host callback; a
     * completed initialize has used up the mediation's config, so a new Mediation takes its place.
     */
    private fun initialize(gid: Int): AdmonMediation {
        AdmonMediationSettings.setActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        val admon = AdmonMediation.instance
        // instance is one object shared by every test, so state left by earlier initializations is
        // reset here.
        admon.isInitialized = false
        admon.mediation = Mediation()
        // Cleared before the callbacks are registered, so waitFor sees only the answer to this
        // initialize.
        calls.clear()
        admon.setCallbacks(listeners, null, null)
        admon.initialize(config(gid))
        waitFor("an initialize callback") { calls.isNotEmpty() }
        return admon
    }

    private fun uploadedTracking(): String = received.joinToString("\n")

    @Test
    fun initializeGivesTheHostTheSessionDataAndRejectsAnUnknownGame() {
        val admon = initialize(15)
        assertTrue(calls.toString(), calls[0].startsWith("initialized:"))
        // Throws unless the data handed to the host parses as a JSON object.
        Json.parseToJsonElement(calls[0].removePrefix("initialized:")).jsonObject
        assertTrue(admon.isInitialized)

        // Game id 999 yields only "failed" and leaves the same instance uninitialized.
        initialize(999)
        assertEquals(listOf("failed"), calls)
        assertTrue(!admon.isInitialized)
    }

    @Test
    fun pauseAndResumeStoreTheirTimesAndPauseUploadsTracking() {
        val admon = initialize(15)
        admon.onAppPause()
        // Pausing is expected to upload the queued events, including hard_launch.
        waitFor("the tracking upload") { uploadedTracking().contains("hard_launch") }
        val settings = DataBaseHelper.instance.primitiveSettings
        assertTrue(settings.getLong("last_app_pause_time", 0L) > 0)
        // The upload's "c" is "track" and its "a" is "sync", and it carries the uid from
        // hashParams.
        assertTrue(uploadedTracking().contains("\"c\":\"track\",\"a\":\"sync\""))
        assertTrue(uploadedTracking().contains("\"uid\":\"u-1\""))

        admon.onAppResume(true)
        waitFor("the resume time") { settings.getLong("last_app_resume_time", 0L) > 0 }
    }

    @Test
    fun onActionPassesTheScreenChangeToApplicationData() {
        val admon = initialize(15)
        admon.onAction("{\"action\":\"onScreenChange\",\"currScreen\":\"puzzle_screen\"}")
        waitFor("the screen change") { admon.applicationData.screen == "puzzle_screen" }
    }

    @Test
    fun adEventsAreStoredAndUploaded() {
        val admon = initialize(15)
        // The six arguments reappear in order, colon-joined after ad_tracking_max, with the empty
        // fifth one showing as "::".
        admon.mediation.trackAd("p1", "ad_event_test", "o1", "banner", "", "android")
        // The event must first reach tracking_data.bin before the sync is forced.
        waitFor("the stored event") { FileManager.readFile("tracking_data.bin").contains("ad_event_test") }
        // forceSyncToServer suspends, and runBlocking holds the test thread until it returns.
        runBlocking { TrackingManager.instance.forceSyncToServer() }
        waitFor("the uploaded event") { uploadedTracking().contains(":ad_tracking_max:p1:ad_event_test:o1:banner::android:") }
        // The acknowledged events leave the stored queue.
        waitFor("the acknowledged queue") {
            // A read while the file is being rewritten may see it empty.
            runCatching { Json.decodeFromString(TrackingDataStore.serializer(), FileManager.readFile("tracking_data.bin")) }
                .getOrNull()?.pendingTracking?.none { it.trackingEvent.c == "ad_event_test" } == true
        }
    }
}
