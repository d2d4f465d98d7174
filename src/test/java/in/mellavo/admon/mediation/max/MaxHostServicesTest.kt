/*
 * Starts the single MAX path on a fresh Mediation with consent off. It checks that consent
 * changes, the user identifier and the mediation debugger reach the AppLovin SDK, and that
 * availability and revenue reach the host listener. start clears the static HashMaps of the four
 * MAX registry classes by reflection and sets AppLovinStandIn's revenue and network name. It then
 * installs the host and runs featureController.initialize before mediation.initialize(false). The
 * host records each callback as a string in calls, which waitFor prints when it times out.
 */
package `in`.mellavo.admon.mediation.max

import android.app.Activity
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinStandIn
import `in`.mellavo.admon.TestAdmonConfig
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.Mediation
import `in`.mellavo.admon.callbacks.MediationListeners
import `in`.mellavo.admon.mediation.SingleMediationDecisionMaker
import `in`.mellavo.admon.mediation.max.model.AndroidMaxAppOpen
import `in`.mellavo.admon.mediation.max.model.AndroidMaxBanners
import `in`.mellavo.admon.mediation.max.model.AndroidMaxInterstitials
import `in`.mellavo.admon.mediation.max.model.AndroidMaxRewardedVideos
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Consent, user id, mediation debugger, availability and revenue on the single MAX path, started
 * as Mediation.initialize starts it; the AppLovin stand-in fills every load.
 */
@RunWith(RobolectricTestRunner::class)
class MaxHostServicesTest {
    /**
     * Copy-on-write because SDK callbacks append to it while the test thread reads it.
     */
    private val calls = CopyOnWriteArrayList<String>()
    private val host = object : MediationListeners {
        override fun onAdAvailabilityChanged(canDisplayAppOpen: Boolean, canDisplayInterstitial: Boolean) {
            // Recorded as available:<appOpen>:<interstitial>, in the order of the parameters.
            calls += "available:$canDisplayAppOpen:$canDisplayInterstitial"
        }
        override fun onAdRevenuePaid(adName: String, adUnitId: String, networkName: String, networkPlacement: String,
                                     revenue: String, formatLabel: String, isPredicted: Int) {
            // Only the name, network and revenue text are kept; with AppLovinStandIn.revenue at
            // 0.004 the revenue string reads 0.004000000000, as asserted below.
            calls += "revenue:$adName:$networkName:$revenue"
        }
        override fun onInterstitialAdHidden() { calls += "itHidden" }
        override fun onInitializationFailed() { calls += "initFailed" }
    }

    private fun start(): SingleMediationDecisionMaker {
        AppLovinStandIn.reset()
        AppLovinStandIn.revenue = 0.004
        AppLovinStandIn.networkName = "NetA"
        for (registry in listOf(AndroidMaxBanners::class.java, AndroidMaxInterstitials::class.java,
                AndroidMaxRewardedVideos::class.java, AndroidMaxAppOpen::class.java)) {
            // Only HashMap-typed fields are cleared. They are static, so get(null) reads them, and
            // emptying them drops ad units left by an earlier test in the same process.
            registry.declaredFields.filter { HashMap::class.java.isAssignableFrom(it.type) }.forEach {
                // The fields are private, so access checks are lifted before reading.
                it.isAccessible = true
                (it.get(null) as HashMap<*, *>).clear()
            }
        }
        AdmonMediationSettings.setActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        val admon = AdmonMediation.instance
        // Starting with consent = false is the state the first test checks before it grants
        // consent.
        admon.admonConfig = TestAdmonConfig(31, consent = false)
        admon.mediationListeners = host
        admon.mediation = Mediation()
        admon.isInitialized = true
        runBlocking {
            admon.featureController.initialize()
            // Whatever false selects, a single decision maker must result, because the !! below
            // fails start at once on null.
            admon.mediation.initialize(false)
        }
        return admon.mediation.singleMediationDecisionMaker!!
    }

    /** Waits in real time, the main looper's clock moving along (a shown ad closes on it). */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            assertTrue("timed out waiting for $what: $calls", System.currentTimeMillis() < end)
            // Sleeps, then moves the looper clock by the same 10 ms, so delayed main-thread tasks
            // such as an ad's close fall due in step with real time.
            Thread.sleep(10)
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        }
    }

    @Test
    fun consentUserIdAndDebuggerReachTheSdk() {
        start()
        val mediation = AdmonMediation.instance.mediation
        // The settings object is fetched once and then polled, so the waits below see changes made
        // on it.
        val settings = AppLovinSdk.getInstance(null).settings
        // Started without consent; the empty id given at start is replaced by the sync id.
        waitFor("the sync id") { settings.userIdentifier == "sync-1" }
        assertFalse(AppLovinPrivacySettings.hasUserConsent())

        mediation.grantConsent()
        waitFor("consent") { AppLovinPrivacySettings.hasUserConsent() }
        // Granting consent also clears do-not-sell, and revoking sets it again.
        assertFalse(AppLovinPrivacySettings.isDoNotSell())
        assertTrue(mediation.getConsentStatus())

        mediation.revokeConsent()
        waitFor("the revoke") { !AppLovinPrivacySettings.hasUserConsent() }
        assertTrue(AppLovinPrivacySettings.isDoNotSell())

        // An id already set is kept.
        mediation.updateUserIdentifier("user-2")
        // The debugger wait expects exactly one show to be counted since the reset in start.
        mediation.showMediationDebugger()
        waitFor("the debugger") { AppLovinStandIn.mediationDebuggerShownCount == 1 }
        assertEquals("sync-1", settings.userIdentifier)
    }

    @Test
    fun availabilityAndRevenueReachTheHost() {
        val sdm = start()
        waitFor("interstitial availability") { calls.any { it.startsWith("available:true") } }
        assertTrue(sdm.isInterstitialAvailable())
        // Cleared so that the later availability wait sees only reports made after the show.
        calls.clear()
        assertTrue(sdm.showInterstitial())
        waitFor("the interstitial close") { "itHidden" in calls }
        // Revenue has been reported by the time of the hidden callback, labelled INTERSTITIAL and
        // carrying the configured network name NetA.
        assertTrue(calls.toString(), "revenue:INTERSTITIAL:NetA:0.004000000000" in calls)
        // The close reports availability again: the interstitial is reloading.
        waitFor("availability after the close") { calls.any { it.startsWith("available:") } }
    }
}
