package `in`.mellavo.admon.multiMediation

import com.google.android.gms.ads.GmaStandIn
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.loaded
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.runtimes
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.seedImpressions
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.start
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the multi-mediation jobs rest on: CPM order, placement choice and reward grant. */
@RunWith(RobolectricTestRunner::class)
class MultiMediationRulesTest {
    private val host = HostCalls()

    private fun startAndLoadInterstitials(): MultiMediationDecisionMaker {
        start(runtimes(), host = host) { GmaStandIn.showDurationMs = 100 }
        waitFor("both interstitials") { loaded("AM_IT_1") && loaded("MX_IT_1") }
        return MultiMediationDecisionMaker.instance
    }

    @Test
    fun cpmOrderRanksLoadedUnitsHighestFirst() {
        val mmdm = startAndLoadInterstitials()
        mmdm.getAdUnitForAdUnitName("AM_IT_1")!!.revenue = 0.004
        // MAX loaded at 0.002; the unregistered post-bid unit never counts.
        assertEquals(listOf("AM_IT_1", "MX_IT_1"), mmdm.getInterstitialPlacementController().sortedAdUnitNames)
        assertEquals("2", mmdm.getAdUnitRankForPlacement(1, "MX_IT_1"))
        assertEquals(2, mmdm.getTotalLoadedAdUnits(1))
        assertEquals(0.004, mmdm.getMaxLoadedRevenueForGamePlacement(1), 1e-9)

        mmdm.getAdUnitForAdUnitName("MX_IT_1")!!.loaded = false
        assertEquals(listOf("AM_IT_1"), mmdm.getInterstitialPlacementController().sortedAdUnitNames)
        assertEquals("", mmdm.getAdUnitRankForPlacement(1, "MX_IT_1"))
    }

    @Test
    fun admobDefaultUnitIsShownFirstWhenItsHistoryBeatsTheTopCpm() {
        startAndLoadInterstitials()
        val history = AdmonMediation.instance.featureController.historicalClientFeature
        // Five past impressions at CPM 5 beat MAX's loaded CPM 2 (show multiplier 1).
        seedImpressions(1, 0.005)
        waitFor("the impressions") { runBlocking { history.getImpsRevenueSumForAdType(1, 20).first } >= 5 }
        AdmonMediation.instance.mediation.showInterstitial { }
        waitFor("the interstitial close") { "itHidden" in host.calls }
        assertTrue(host.calls.toString(), host.calls.any { it.startsWith("revenue:AM_IT_1") })
        assertTrue(host.calls.none { it.startsWith("revenue:MX_IT_1") })
    }

    @Test
    fun rewardNeedsFiveSecondsUnlessAnInterstitialUnitWasWatched() {
        start(runtimes(), host = host) { GmaStandIn.showDurationMs = 100 }
        waitFor("a rewarded video and an interstitial") { loaded("AM_RV_1") && loaded("AM_IT_1") }
        // The stand-in closes the video 0.1 s after it shows, with its reward: watched, but under 5 s.
        AdmonMediation.instance.mediation.showRewardedVideo("") { }
        waitFor("the rewarded close") { host.calls.any { it.startsWith("rvHidden") } }
        assertEquals(listOf("rvDisplayed", "rvHidden:false"), host.calls.filter { it.startsWith("rv") })

        val controller = MultiMediationDecisionMaker.instance.getRewardedPlacementController()
        controller.onAdDisplayed("AM_IT_1")
        controller.setVideoSeenCompletely(true)
        controller.checkAndGrantReward(MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName("AM_IT_1")!!)
        assertEquals("rvHidden:true", host.calls.last { it.startsWith("rvHidden") })
    }

    @Test
    fun failedInterstitialLoadsBackOffWithoutCaching() {
        // No interstitial caching runtime: only the default unit loads, and each of its loads fails.
        val runtimes = runtimes()
        runtimes.remove("admon_multi_inter_set1")
        runtimes["admon_multimed_var1"] = "{\"mediations\":[\"AM\"],\"default_ad_units\":{\"1\":\"AM_IT_1\"}}"
        start(runtimes, host = host) { GmaStandIn.failingAdUnitIds.add("am-it-1") }
        fun requests() = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName("AM_IT_1")?.requestCount ?: 0
        waitFor("the first load") { requests() > 0 }
        val first = requests()
        // Retries wait 2, then 4 s (8 s next): in 9 s the first load fails and at most two more are
        // sent and fail, which the count takes up to 6 times; a fixed 1 s wait makes about nine loads.
        val end = System.currentTimeMillis() + 9_000
        waitFor("9 s of retries") { System.currentTimeMillis() > end }
        assertTrue("${requests() - first}", requests() - first <= 6)
    }
}
