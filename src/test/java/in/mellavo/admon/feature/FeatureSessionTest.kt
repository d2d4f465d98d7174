/*
 * Checks that the session JSON handed to the host at initialize carries surfacing data built from
 * the test config, and that an interstitial ad opportunity raises the game-view request count only
 * when it is not in cool-down. The companion starts one TrackingServer for the whole class and
 * points the tracking-host system property at its URL. Each test calls initialize. initialize
 * resets the shared AdmonMediation singleton, registers listeners that append to initialized, and
 * blocks until either callback has fired.
 */
package `in`.mellavo.admon.feature

import android.app.Activity
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.callbacks.MediationListeners
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.cocos2dx.example.TrackingServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class FeatureSessionTest {
    companion object {
        private lateinit var server: TrackingServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = TrackingServer(0)
            System.setProperty("server.track.tracking-host.example", server.url())
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.stop()
            // System properties are JVM-wide, so clearing this one keeps the local URL out of
            // later test classes in the same run.
            System.clearProperty("server.track.tracking-host.example")
        }
    }

    /**
     * Holds "failed" on a failed start and the session JSON otherwise; copy-on-write because
     * callbacks and the polling test thread touch it together.
     */
    private val initialized = CopyOnWriteArrayList<String>()

    private fun initialize(): AdmonMediation {
        AdmonMediationSettings.setActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        val admon = AdmonMediation.instance
        // AdmonMediation.instance is shared between tests, so the flag is reset before each
        // initialize.
        admon.isInitialized = false
        admon.setCallbacks(object : MediationListeners {
            override fun onInitializationFailed() { initialized += "failed" }
            override fun onInitialized(data: String) { initialized += data }
        }, null, null)
        admon.initialize(FeatureTestConfig(
            flags = mutableSetOf("banner", "interstitial", "video"),
            runtimes = mutableMapOf("banner_surfacing_var1" to "4", "interstitial_surfacing_var1" to "1:2:3:4", "interstitial_surfacing_var2" to "1:2:3:4",
                "w2e_surfacing_var1" to "0:0:5:6:7:8:9:1:2:3:4:5", "w2e_surfacing_var2" to "0:0:5:6:7:8:9:1:2:3:4:5"),
            variants = mutableMapOf("admon_banner_surfacing" to 1, "admon_inter_surfacing" to 1, "admon_w2e_surfacing" to 1),
        ))
        // Only non-emptiness is awaited, so a failure also ends the wait; the test then breaks
        // when "failed" is parsed as JSON.
        waitFor("the initialize callback", 20_000) { initialized.isNotEmpty() }
        return admon
    }

    @Test
    fun hostGetsSurfacingDataAtInitializeAndAdOpportunityIsTracked() {
        val admon = initialize()
        val session = Json.parseToJsonElement(initialized[0]).jsonObject
        // The banner runtime "4" comes back under asb.bsp; toString on a JSON string keeps its
        // quotes, hence the trim.
        assertEquals("4", session["asb"]!!.jsonObject["bsp"].toString().trim('"'))
        assertTrue(session.toString(), session.containsKey("asi"))
        assertTrue(session.toString(), session.containsKey("asv"))

        // The placement name is listed as soon as the MAX controller exists, but its AdUnit is
        // made only in MaxController.onInitialized, which the SDK posts to the main looper; until
        // then onAdOpportunity finds no unit and counts nothing. Wait for the unit itself.
        waitFor("an interstitial unit", 20_000) {
            runBlocking { admon.mediation.singleMediationDecisionMaker?.getInterstitialPlacementNames() }
                ?.firstOrNull()?.let { admon.mediation.getAdUnitForName(it) } != null
        }
        // A baseline rather than zero, because the count lives on the shared singleton's
        // applicationData.
        val before = admon.applicationData.getInterstitialGameViewRequestCount()
        admon.onAction("{\"action\":\"adOpportunity\",\"adType\":\"INTERSTITIAL\",\"coolDownStatus\":false}")
        waitFor("the game view request", 20_000) { admon.applicationData.getInterstitialGameViewRequestCount() == before + 1 }
        admon.onAction("{\"action\":\"adOpportunity\",\"adType\":\"INTERSTITIAL\",\"coolDownStatus\":true}")
        // An unchanged count can't be waited for, so a short sleep gives any late increment time
        // to land before the assertion.
        Thread.sleep(500)
        assertEquals(before + 1, admon.applicationData.getInterstitialGameViewRequestCount())
    }
}
