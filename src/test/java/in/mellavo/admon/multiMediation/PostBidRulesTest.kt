package `in`.mellavo.admon.multiMediation

import com.inmobi.sdk.InMobiStandIn
import io.bidmachine.BidMachineStandIn
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.runtimes
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.seedImpressions
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.start
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The post-bid auction rule, in a process of its own (own database), on game 8, whose InMobi
 * placement ids the post-bid constants hold.
 */
@RunWith(RobolectricTestRunner::class)
class PostBidRulesTest {
    private val host = HostCalls()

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

    @Test
    fun postBidRequestsAfterTheInitWaitWhenANetworkNeverStarts() {
        val runtimes = runtimes("\"AM_IT_1\",\"PBIT0\"")
        // "am" is listed but never reports its start, so the request goes out after the init wait.
        runtimes["admon_pb_it_var1"] = "{\"networks\":[\"bd\",\"am\"],\"init_wait\":0,\"request_interval\":60," +
            "\"historic_imps\":20,\"user_min_diff\":0,\"countries\":[\"-1\"],\"session_start_cpm_multiplier\":1.0}"
        start(runtimes, postBid = true, host = host) { seedImpressions(1, 0.001) }
        waitFor("post-bid to start") { MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName("PBIT0") != null }
        val pbUnit = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName("PBIT0")!!
        waitFor("the post-bid ad") { pbUnit.loaded && pbUnit.loadedNetwork == "bidmachine" }
    }
}
