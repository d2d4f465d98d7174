package `in`.mellavo.admon.multiMediation

import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.GmaStandIn
import com.inmobi.sdk.InMobiStandIn
import io.bidmachine.BidMachineStandIn
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.FileManager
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
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The multi-mediation jobs, started from AdmonMediation.initialize with a config that turns
 * multi-mediation on (AdMob first, MAX eligible); the ad-service stand-ins fill every load.
 */
@RunWith(RobolectricTestRunner::class)
class MultiMediationJobsTest {
    private val host = HostCalls()

    @Test
    fun initializeStartsTheSourcesAndLoadsTheirUnits() {
        start(runtimes(), host = host)
        waitFor("the units to load") { loaded("AM_IT_1") && loaded("MX_IT_1") && loaded("AM_RV_1") && loaded("AM_BN_1") }
        val mmdm = MultiMediationDecisionMaker.instance
        assertTrue(mmdm.getInitStatusOfSource(5) && mmdm.getInitStatusOfSource(1))
        waitFor("availability") { "availability:true:true" in host.calls }
    }

    @Test
    fun interstitialShowsTheHighestCpmUnitAndReportsItsRevenue() {
        start(runtimes(), host = host)
        waitFor("both interstitials") { loaded("AM_IT_1") && loaded("MX_IT_1") }
        var shown: Boolean? = null
        AdmonMediation.instance.mediation.showInterstitial { shown = it }
        waitFor("the interstitial close") { "itHidden" in host.calls }
        assertEquals(true, shown)
        // MAX reports 0.002 per impression (CPM 2); the AdMob unit has no price of its own.
        assertTrue(host.calls.toString(), "revenue:MX_IT_1:0.002" in host.calls && "itDisplayed" in host.calls)
        assertTrue(host.calls.none { it.startsWith("revenue:AM_IT_1") })
        waitFor("the impression-level revenue tracking") { FileManager.readFile("tracking_data.bin").contains("max_ilrd") }
    }

    @Test
    fun rewardedVideoWatchedFiveSecondsIsGranted() {
        start(runtimes(), host = host)
        waitFor("a rewarded video") { loaded("AM_RV_1") }
        GmaStandIn.showDurationMs = 5_200
        AdmonMediation.instance.mediation.showRewardedVideo("") { }
        waitFor("the video on screen") { "rvDisplayed" in host.calls }
        Thread.sleep(5_300)
        ShadowLooper.idleMainLooper(5_200, TimeUnit.MILLISECONDS)
        waitFor("the rewarded close") { host.calls.any { it.startsWith("rvHidden") } }
        assertEquals(listOf("rvDisplayed", "rvHidden:true"), host.calls.filter { it.startsWith("rv") })
        assertTrue(host.calls.any { it.startsWith("revenue:AM_RV_1") })
    }

    @Test
    fun bannerShowsAndHides() {
        val activity = start(runtimes(), host = host)
        waitFor("a banner") { loaded("AM_BN_1") }
        fun bannerViews(): List<AdView> {
            val root = activity.findViewById<ViewGroup>(android.R.id.content)
            return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<ViewGroup>()
                .flatMap { c -> (0 until c.childCount).map { c.getChildAt(it) } }.filterIsInstance<AdView>()
        }
        var shown: Boolean? = null
        AdmonMediation.instance.mediation.showBanner { shown = it }
        waitFor("a visible banner") { bannerViews().any { it.visibility == View.VISIBLE } }
        waitFor("the banner impression") { host.calls.any { it.startsWith("revenue:AM_BN_1") } }
        assertEquals(true, shown)
        AdmonMediation.instance.mediation.hideBanner { }
        waitFor("the banner to hide") { bannerViews().all { it.visibility == View.GONE } }
    }

    @Test
    fun postBidWinnerBeatsTheLoadedCpmAndIsShown() {
        startPostBid(bidMachinePrice = 3.0, inMobiBid = 2.5)
        val pbUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName("PBIT0")!!
        waitFor("the post-bid ad") { pbUnit.loaded && pbUnit.cpm > 0 }
        assertEquals("bidmachine", pbUnit.loadedNetwork)
        assertEquals(3.0, pbUnit.cpm, 1e-9)
        var shown: Boolean? = null
        AdmonMediation.instance.mediation.showInterstitial { shown = it }
        waitFor("the post-bid close") { "itHidden" in host.calls }
        assertEquals(true, shown)
        assertTrue(host.calls.toString(), "revenue:PBIT0:0.003" in host.calls)
        assertEquals(1, BidMachineStandIn.winCount)
    }

    @Test
    fun postBidKeepsOnlyTheHighestBid() {
        startPostBid(bidMachinePrice = 3.0, inMobiBid = 4.0)
        val pbUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName("PBIT0")!!
        waitFor("the post-bid ad") { pbUnit.loaded && pbUnit.loadedNetwork == "inmobi" }
        waitFor("the loss notice") { BidMachineStandIn.lossNotifications.isNotEmpty() }
        assertEquals(listOf("im:4.0"), BidMachineStandIn.lossNotifications)
    }

    /**
     * Post-bid needs five past interstitial impressions; they are recorded once the SDK runs, and
     * post-bid then starts as checkAndInitAdTypeControllers starts it.
     */
    private fun startPostBid(bidMachinePrice: Double, inMobiBid: Double) {
        val runtimes = runtimes("\"AM_IT_1\",\"PBIT0\"")
        runtimes["admon_pb_it_var1"] = "{\"networks\":[\"bd\",\"im\"],\"init_wait\":0,\"request_interval\":60," +
            "\"historic_imps\":20,\"user_min_diff\":0,\"countries\":[\"-1\"],\"session_start_cpm_multiplier\":1.0}"
        start(runtimes, postBid = true, host = host)
        BidMachineStandIn.price = bidMachinePrice
        InMobiStandIn.bid = inMobiBid
        waitFor("the AdMob interstitial") { loaded("AM_IT_1") }
        val admon = AdmonMediation.instance
        val history = admon.featureController.historicalClientFeature
        seedImpressions(1, 0.001)
        waitFor("the impressions") { runBlocking { history.getImpsRevenueSumForAdType(1, 20).first } >= 5 }
        runBlocking { admon.mediation.postBidAds.initialize(MultiMediationDecisionMaker.instance, history) }
        assertTrue(admon.mediation.postBidAds.getIsInitialized())
    }
}
