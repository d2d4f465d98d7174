package `in`.mellavo.admon.multiMediation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.loaded
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.runtimes
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.seedImpressions
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.start
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.waitFor
import com.inmobi.sdk.InMobiStandIn
import io.bidmachine.BidMachineStandIn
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
        start(runtimes(), host = host)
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
        start(runtimes(), host = host)
        waitFor("a rewarded video and an interstitial") { loaded("AM_RV_1") && loaded("AM_IT_1") }
        // The stand-in closes the video right after its reward: watched, but under 5 s.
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
    fun postBidKeepsOnlyTheHighestBid() {
        val runtimes = runtimes("\"AM_IT_1\",\"PBIT0\"")
        runtimes["admon_pb_it_var1"] = "{\"networks\":[\"bd\",\"im\"],\"init_wait\":0,\"request_interval\":60," +
            "\"historic_imps\":20,\"user_min_diff\":0,\"countries\":[\"-1\"],\"session_start_cpm_multiplier\":1.0}"
        // Five past interstitial impressions are stored before the start, so the SDK starts post-bid.
        start(runtimes, postBid = true, host = host) {
            BidMachineStandIn.price = 3.0
            InMobiStandIn.bid = 4.0
            seedImpressions(1, 0.001)
        }
        waitFor("post-bid to start") { MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName("PBIT0") != null }
        val pbUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName("PBIT0")!!
        waitFor("the post-bid ad") { pbUnit.loaded && pbUnit.loadedNetwork == "inmobi" }
        waitFor("the loss notice") { BidMachineStandIn.lossNotifications.isNotEmpty() }
        assertEquals(listOf("im:4.0"), BidMachineStandIn.lossNotifications)
    }
}
