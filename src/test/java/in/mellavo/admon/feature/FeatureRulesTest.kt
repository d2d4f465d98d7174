/*
 * Checks rules inside single features: when force close holds off, how the revenue average picks
 * its impressions, which force-close runtime strings are accepted, and how the UID email becomes a
 * token. Tests share the AdmonMediation instance through setUpAdmon and read the feature
 * controller afresh through getters; the force-close test marks the app paused for an ad and
 * clears that mark before it ends. The UID tests call setIdentity on the identity client before
 * each updateAdvertisingToken.
 */
package `in`.mellavo.admon.feature

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.forceClose.ForceCloseRuntime
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeatureRulesTest {

    private val admon get() = AdmonMediation.instance
    private val fc get() = admon.featureController

    /**
     * Both interstitial sets carry the same runtime, the one that gives a force-close time of 1 in
     * FeatureControllerTest.
     */
    private fun forceCloseConfig() = FeatureTestConfig(flags = mutableSetOf("forceClose"),
        runtimes = mutableMapOf("admon_force_close_inter_set1" to "1:1_1:0:1:all:0:1", "admon_force_close_inter_set2" to "1:1_1:0:1:all:0:1"),
        variants = mutableMapOf("admon_inter_force_close" to 1))

    @Test
    fun forceCloseSparesAClickedAdAndAnAdSeenAfterResume() {
        setUpAdmon(forceCloseConfig())
        runBlocking { fc.initialize() }
        admon.applicationData.setAdAppPauseStatus(true, "ad")
        val unit = AdUnitIt("INTERSTITIAL_1", 1, 1, "it-1", "interstitial", 0)

        fc.onAdDisplayed(unit)
        // A click right after display keeps the ad open; the 1.5 s wait is past the 1 s close
        // time.
        fc.onAdClicked(unit, 0)
        Thread.sleep(1_500)
        assertFalse(fc.forceClose.didForceCloseAd())

        fc.onAppResume()
        fc.onAdDisplayed(unit)
        // An ad displayed between two resumes is not closed either.
        fc.onAppResume()
        Thread.sleep(1_500)
        assertFalse(fc.forceClose.didForceCloseAd())
        admon.applicationData.setAdAppPauseStatus(false, "")
    }

    @Test
    fun revenueAverageCountsAnyPlacementAndSourceOnlyWithEnoughImpressions() {
        setUpAdmon(FeatureTestConfig())
        runBlocking { fc.initialize() }
        val hc = fc.historicalClientFeature
        val unit = AdUnitIt("TEST_AVG", 9, 1, "it-avg", "interstitial", 0)
        fc.onImpressionReceived(unit, 0.004, 0, 1.0)
        waitFor("the first impression") { runBlocking { hc.getImpsRevenueSumForAdType(9, 10).first } == 1 }
        // With one impression the average over the latest 2 is -1, the value for too few.
        assertEquals(-1.0, runBlocking { hc.getAvgRevenue(9, -1, -1, 2, 10, -1) }, 0.0)
        Thread.sleep(1_100)
        fc.onImpressionReceived(AdUnitIt("TEST_AVG2", 9, 5, "it-avg2", "interstitial", 1), 0.002, 1, 1.0)
        waitFor("the second impression") { runBlocking { hc.getImpsRevenueSumForAdType(9, 10).first } == 2 }
        // Both placements and sources count when passed as -1: (0.004 + 0.002) / 2 = 0.003.
        assertEquals(0.003, runBlocking { hc.getAvgRevenue(9, -1, -1, 2, 10, -1) }, 1e-9)
        // With the first unit's values 1 and 0 in place of -1 and a count of 1, only the first
        // impression counts: 0.004.
        assertEquals(0.004, runBlocking { hc.getAvgRevenue(9, 1, 0, 1, 10, -1) }, 1e-9)
    }

    @Test
    fun forceCloseRuntimeNeedsEveryFieldOfItsKind() {
        val runtime = ForceCloseRuntime()
        // Five fields are refused, where the interstitial runtimes in these tests carry seven.
        assertFalse(runtime.loadItRuntime("1:1_1:0:20:all"))
        // A non-numeric field is refused.
        assertFalse(runtime.loadRvRuntime("1:1_1:0:x:all"))
        assertTrue(runtime.loadMidItRuntime("1:0_1:0_5:20_10:applovin:1:30_15"))
        // The underscore-joined field 20_10 becomes the list [20, 10].
        assertEquals(listOf(20, 10), runtime.midItForceCloseTime)
        assertTrue(runtime.showRvAsMidPuzzleAd)
    }

    @Test
    fun uidEmailIsNormalisedAndHashedOnceForEachTokenRequest() {
        val first = FeatureTestConfig(flags = mutableSetOf("uid"), email = "a.b+games@gmail.com")
        setUpAdmon(first)
        // Clearing optedOut first keeps entries left by earlier tests from affecting this one.
        uid.identity.IdentityClient.optedOut.clear()
        AndroidUIDIntegration.initialize()
        uid.identity.IdentityClient.instance.setIdentity(uid.identity.Identity("", 0))
        AndroidUIDIntegration.updateAdvertisingToken()
        val token = AndroidUIDIntegration.getToken()
        uid.identity.IdentityClient.instance.setIdentity(uid.identity.Identity("", 0))
        AndroidUIDIntegration.updateAdvertisingToken()
        // Asking again with the same email gives the same token.
        assertEquals(token, AndroidUIDIntegration.getToken())

        setUpAdmon(FeatureTestConfig(flags = mutableSetOf("uid"), email = "AB@gmail.com"))
        uid.identity.IdentityClient.instance.setIdentity(uid.identity.Identity("", 0))
        AndroidUIDIntegration.updateAdvertisingToken()
        assertEquals(token, AndroidUIDIntegration.getToken())

        setUpAdmon(FeatureTestConfig(flags = mutableSetOf("uid"), email = "a.b@yahoo.com"))
        uid.identity.IdentityClient.instance.setIdentity(uid.identity.Identity("", 0))
        AndroidUIDIntegration.updateAdvertisingToken()
        // A different domain gives a different token.
        assertNotEquals(token, AndroidUIDIntegration.getToken())
    }

    @Test
    fun uidBlankEmailAsksForNoIdentity() {
        setUpAdmon(FeatureTestConfig(flags = mutableSetOf("uid"), email = ""))
        AndroidUIDIntegration.initialize()
        uid.identity.IdentityClient.instance.setIdentity(uid.identity.Identity("", 0))
        AndroidUIDIntegration.updateAdvertisingToken()
        assertEquals("", uid.identity.IdentityClient.instance.getAdvertisingToken())
    }
}
