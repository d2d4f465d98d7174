package `in`.mellavo.admon.multiMediation

import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.GmaStandIn
import `in`.mellavo.AdsManager
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.EXPERIMENTS
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.loaded
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.runtimes
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.scriptGot
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.startApp
import `in`.mellavo.admon.multiMediation.MultiMediationTestSupport.waitFor
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The multi-mediation jobs from the app's start: AppActivity and AdsManager with the game's saved
 * experiments and runtimes that turn multi-mediation on (AdMob first, MAX eligible). The SDK is one
 * object per process, started once for this class (setUp of the first test); each test uses its own
 * ad type.
 */
@RunWith(RobolectricTestRunner::class)
class MultiMediationJobsTest {
    companion object {
        private var started = false
    }

    @Before
    fun setUp() {
        if (started) return
        started = true
        startApp(runtimes(), EXPERIMENTS)
        // Every unit of the saved runtimes loads from the start.
        waitFor("the units to load") { loaded("AM_IT_1") && loaded("MX_IT_1") && loaded("AM_RV_1") && loaded("AM_BN_1") }
    }

    private fun revenueOf(name: String) =
        Cocos2dxJavascriptJavaBridge.evaluated.filter { it.contains("FromImpressionMax") && it.contains("\\\"placement\\\":\\\"$name\\\"") }

    @Test
    fun sessionInfoStartsTheSourcesAndLoadsTheirUnits() {
        // setUp waited for the units of the saved runtimes to load.
        val mmdm = MultiMediationDecisionMaker.instance
        assertTrue(mmdm.getInitStatusOfSource(5) && mmdm.getInitStatusOfSource(1))
        waitFor("availability") { scriptGot("adsManagerObj.onAdAvailabilityChanged(\"true:true\")") }
    }

    @Test
    fun interstitialShowsTheHighestCpmUnitAndReportsItsRevenue() {
        waitFor("both interstitials") { loaded("AM_IT_1") && loaded("MX_IT_1") }
        AdsManager.showInterstitial("i1")
        waitFor("the shown interstitial's revenue") { revenueOf("MX_IT_1").isNotEmpty() }
        assertTrue(scriptGot("adsManagerObj.interstitialShowResult(\"i1:true\")"))
        // MAX reports 0.002 per impression (CPM 2); the AdMob unit has no price of its own.
        assertTrue(revenueOf("MX_IT_1").toString(), revenueOf("MX_IT_1")[0].contains("0.002"))
        assertTrue(revenueOf("AM_IT_1").isEmpty())
    }

    @Test
    fun rewardedVideoWatchedToItsEndIsGrantedAndASkippedOneIsNot() {
        waitFor("a rewarded video") { loaded("AM_RV_1") }
        // The stand-in keeps the video open 6 s (GmaStandIn.showDurationMs), then rewards and closes.
        AdsManager.showRewardedVideo("v1")
        waitFor("the rewarded close") { scriptGot("adsObj.rewardedVideoClosed(") }
        val calls = Cocos2dxJavascriptJavaBridge.evaluated.map { it.substringBefore('(') }
        assertTrue(calls.toString(), calls.indexOf("adsObj.grantVideoReward") in 0 until calls.indexOf("adsObj.rewardedVideoClosed"))
        assertTrue(revenueOf("AM_RV_1").isNotEmpty())

        // The player skips the next video after 1 s: it closes without a grant.
        waitFor("the next rewarded video") { loaded("AM_RV_1") }
        GmaStandIn.skipAfterMs = 1_000
        val before = Cocos2dxJavascriptJavaBridge.evaluated.size
        AdsManager.showRewardedVideo("v2")
        fun after() = Cocos2dxJavascriptJavaBridge.evaluated.drop(before).map { it.substringBefore('(') }
        waitFor("the skipped close") { "adsObj.rewardedVideoClosed" in after() }
        GmaStandIn.skipAfterMs = -1
        assertTrue(after().toString(), "adsObj.rewardedVideoDisplayed" in after() && "adsObj.grantVideoReward" !in after())
    }

    @Test
    fun bannerShowsAndHides() {
        waitFor("a banner") { loaded("AM_BN_1") }
        val activity = AdmonMediationSettings.instance.activity!!
        fun bannerViews(): List<AdView> {
            val root = activity.findViewById<ViewGroup>(android.R.id.content)
            return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<ViewGroup>()
                .flatMap { c -> (0 until c.childCount).map { c.getChildAt(it) } }.filterIsInstance<AdView>()
        }
        AdsManager.showBanner("b1")
        waitFor("a visible banner") { bannerViews().any { it.visibility == View.VISIBLE } }
        waitFor("the banner impression") { revenueOf("AM_BN_1").isNotEmpty() }
        assertTrue(scriptGot("adsManagerObj.bannerShowResult(\"b1:true\")"))
        AdsManager.hideBanner("b2")
        waitFor("the banner to hide") { bannerViews().all { it.visibility == View.GONE } }
    }
}
