package `in`.mellavo.admon.multiMediation

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import com.applovin.sdk.AppLovinStandIn
import com.google.android.gms.ads.GmaStandIn
import com.inmobi.sdk.InMobiStandIn
import io.bidmachine.BidMachineStandIn
import `in`.mellavo.admon.TestAdmonConfig
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.Mediation
import `in`.mellavo.admon.callbacks.MediationListeners
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.feature.FeatureController
import `in`.mellavo.admon.util.MediationUtil
import org.cocos2dx.example.TrackingServer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CopyOnWriteArrayList

/** Game 8 with multi-mediation on; runtimes and experiment variants as the test sets them. */
class MultiMediationTestConfig(
    runtimes: Map<String, String>,
    private val postBid: Boolean,
) : TestAdmonConfig(8, runtimes, hashParams = "{\"uid\":\"u-1\"}", install = 1_700_000_000L) {
    override fun getExperimentVariant(experimentName: String) = when (experimentName) {
        "admon_multi_mediation_inter_psg", "admon_multi_mediation_w2e_psg",
        "admon_multi_mediation_banner_psg", "admon_postbid" -> 1
        else -> 0
    }
    override fun featureMultiMediationEnabled() = true
    override fun featurePostBidEnabled() = postBid
}

class HostCalls : MediationListeners {
    val calls = CopyOnWriteArrayList<String>()
    override fun onInitializationFailed() { calls += "initFailed" }
    override fun onInitialized(data: String) { calls += "initialized" }
    override fun onInterstitialAdDisplayed() { calls += "itDisplayed" }
    override fun onInterstitialAdHidden() { calls += "itHidden" }
    override fun onRewardedVideoAdDisplayed() { calls += "rvDisplayed" }
    override fun onRewardedVideoAdHidden(isUserRewarded: Boolean, data: String) { calls += "rvHidden:$isUserRewarded" }
    override fun onAdRevenuePaid(adName: String, adUnitId: String, networkName: String, networkPlacement: String,
                                 revenue: String, formatLabel: String, isPredicted: Int) {
        calls += "revenue:$adName:$revenue"
    }
    override fun onAdAvailabilityChanged(canDisplayAppOpen: Boolean, canDisplayInterstitial: Boolean) {
        calls += "availability:$canDisplayAppOpen:$canDisplayInterstitial"
    }
}

object MultiMediationTestSupport {
    private var server: TrackingServer? = null

    /** AdMob (AM_*) and MAX (MX_IT_1) units with caching runtimes that start them at once. */
    fun runtimes(itUnits: String = "\"MX_IT_1\",\"AM_IT_1\",\"PBIT0\""): MutableMap<String, String> = mutableMapOf(
        "admon_multi_mediation" to "{\"mediations\":[\"AM\",\"MX\"]}",
        "admon_ab_ad_units" to "{\"AM_IT_1\":{\"default\":\"am-it-1\"},\"MX_IT_1\":{\"default\":\"mx-it-1\"}," +
            "\"AM_RV_1\":{\"default\":\"am-rv-1\"},\"AM_BN_1\":{\"default\":\"am-bn-1\"}}",
        "admon_mm_it_var1" to "{\"ad_units\":[$itUnits],\"time_to_init\":0}",
        "admon_mm_rv_var1" to "{\"ad_units\":[\"AM_RV_1\"],\"time_to_init\":0}",
        "admon_mm_bn_var1" to "{\"ad_units\":[\"AM_BN_1\"],\"time_to_init\":0,\"refresh\":30,\"reload\":10}",
    )

    /**
     * Starts the SDK the way the host does (AdmonMediation.initialize) with a new decision maker,
     * stand-ins reset, and waits for the host's initialize callback.
     */
    fun start(runtimes: Map<String, String>, postBid: Boolean = false, host: HostCalls = HostCalls()): Activity {
        if (server == null) {
            server = TrackingServer(0)
            System.setProperty("admon.tracking.url", server!!.url() + "/tracking/rest")
        }
        GmaStandIn.reset()
        AppLovinStandIn.reset()
        BidMachineStandIn.reset()
        InMobiStandIn.reset()
        // The decision maker is a process-wide lazy singleton; each test gets a new one.
        val delegate = MultiMediationDecisionMaker::class.java.getDeclaredField("instance\$delegate")
        delegate.isAccessible = true
        val lazy = delegate.get(null)
        val value = lazy.javaClass.getDeclaredField("_value")
        value.isAccessible = true
        value.set(lazy, Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null))
        val constructor = MultiMediationDecisionMaker::class.java.getDeclaredConstructor()
        constructor.isAccessible = true
        val initializer = lazy.javaClass.getDeclaredField("initializer")
        initializer.isAccessible = true
        initializer.set(lazy, { constructor.newInstance() })

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdmonMediationSettings.setActivity(activity)
        // Units after the first wait until the device reports free memory.
        for (context in listOf<Context>(activity, activity.application)) {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            Shadows.shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 1L shl 30 })
        }
        val admon = AdmonMediation.instance
        admon.isInitialized = false
        admon.mediation = Mediation()
        admon.featureController = FeatureController()
        admon.setCallbacks(host, null, null)
        admon.initialize(MultiMediationTestConfig(runtimes, postBid))
        waitFor("the initialize callback: ${host.calls}") { "initialized" in host.calls || "initFailed" in host.calls }
        assertTrue(host.calls.toString(), "initialized" in host.calls)
        return activity
    }

    fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** Impressions of an ad type in the history, one second apart (it keeps one per second). */
    fun seedImpressions(adType: Int, revenue: Double, count: Int = 20) {
        val queries = DataBaseHelper.instance.database.impressionLevelDataQueries
        // The database outlives a test; later seeds get later (unique) timestamps.
        val base = MediationUtil.currentTimestamp + 1000 * ++seedCalls
        for (i in 1..count) queries.insert(adType.toLong(), 1L, 5L, revenue, base + i, 1.0)
    }
    private var seedCalls = 0

    fun loaded(name: String) = MultiMediationDecisionMaker.instance.getAdUnitForAdUnitName(name)?.loaded == true
}
