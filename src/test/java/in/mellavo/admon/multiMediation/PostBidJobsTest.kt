package `in`.mellavo.admon.multiMediation

import `in`.mellavo.AdsManager
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.EXPERIMENTS
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.runtimes
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.scriptGot
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.seedImpressions
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.startApp
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.waitFor
import `in`.mellavo.admon.util.MediationUtil
import io.bidmachine.BidMachine
import io.bidmachine.BidMachineStandIn
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Post-bid from the app's start, in a process of its own (own database): five interstitial
 * impressions of earlier sessions are stored, so the SDK starts post-bid itself.
 */
@RunWith(RobolectricTestRunner::class)
class PostBidJobsTest {
    @Test
    fun postBidWinnerBeatsTheLoadedCpmAndIsShown() {
        val runtimes = runtimes("\"AM_IT_1\",\"PBIT0\"")
        runtimes["admon_pb_it_var1"] = "{\"networks\":[\"bd\",\"im\"],\"init_delay\":3,\"init_wait\":0,\"request_interval\":60," +
            "\"historic_imps\":20,\"user_min_diff\":0,\"countries\":[\"-1\"],\"session_start_cpm_multiplier\":1.0}"
        var startedAt = 0L
        startApp(runtimes, EXPERIMENTS + "admon_postbid") { seedImpressions(1, 0.001); startedAt = MediationUtil.currentTimestampMs }
        waitFor("post-bid to start") { MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName("PBIT0") != null }
        // The networks start only after the runtime's init delay (3 s), on the SDK's own clock from
        // before the SDK started (the start itself takes under a second).
        waitFor("the post-bid networks") { BidMachine.isInitialized() }
        assertTrue(MediationUtil.currentTimestampMs - startedAt >= 3000)
        val pbUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName("PBIT0")!!
        waitFor("the post-bid ad") { pbUnit.loaded && pbUnit.cpm > 0 }
        assertEquals("bidmachine", pbUnit.loadedNetwork)
        assertEquals(3.0, pbUnit.cpm, 1e-9)
        AdsManager.showInterstitial("i1")
        waitFor("the post-bid impression") {
            Cocos2dxJavascriptJavaBridge.evaluated.any { it.contains("FromImpressionMax") && it.contains("PBIT0") }
        }
        assertTrue(scriptGot("adsManagerObj.interstitialShowResult(\"i1:true\")"))
        assertEquals(1, BidMachineStandIn.winCount)
    }
}
