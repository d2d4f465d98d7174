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
import `in`.mellavo.AdsManager
import org.cocos2dx.example.TrackingServer
import org.cocos2dx.javascript.AppActivity
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge
import org.cocos2dx.lib.Cocos2dxLocalStorage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.CopyOnWriteArrayList

/** Game 8 with multi-mediation on; runtimes and experiment variants as the test sets them. */
class MultiMediationTestConfig(
    runtimes: Map<String, String>,
    private val postBid: Boolean,
) : TestAdmonConfig(8, runtimes, hashParams = "{\"uid\":\"u-1\"}", install = 1_700_000_000L) {
    override fun getExperimentVariant(experimentName: String) = when (experimentName) {
        "admon_multi_mediation_v2", "admon_multi_mediation_inter_psg", "admon_multi_mediation_w2e_psg",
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

    /** AdMob (AM_*) and MAX (MX_IT_1) units with caching runtimes that start them at once (the game's saved runtimes). */
    fun runtimes(itUnits: String = "\"MX_IT_1\",\"AM_IT_1\",\"PBIT0\""): MutableMap<String, String> = mutableMapOf(
        "admon_multimed_var1" to "{\"mediations\":[\"AM\",\"MX\"]}",
        "admon_multi_inter_set1" to "{\"ad_units\":[$itUnits],\"time_to_init\":0}",
        "admon_multi_w2e_set1" to "{\"ad_units\":[\"AM_RV_1\"],\"time_to_init\":0}",
        "admon_multi_banner_set1" to "{\"ad_units\":[\"AM_BN_1\"],\"time_to_init\":0,\"refresh\":30,\"reload\":10}",
    )

    /** The ad unit ids of the unit names, as the game's config download keeps them in the app's files. */
    const val AD_UNIT_JSON = "{\"AM_IT_1\":{\"default\":\"am-it-1\"},\"MX_IT_1\":{\"default\":\"mx-it-1\"}," +
        "\"AM_RV_1\":{\"default\":\"am-rv-1\"},\"AM_BN_1\":{\"default\":\"am-bn-1\"}}"

    /** The device reports free memory (Robolectric reports none); units after the first wait for it. */
    fun freeMemory(activity: Activity) {
        for (context in listOf<Context>(activity, activity.application)) {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            Shadows.shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 1L shl 30 })
        }
    }

    /**
     * The app's start: AppActivity, the game's saved experiments and runtimes in the script's local
     * storage, the ad unit JSON in the app's files, then the session info that starts AdsManager.
     * beforeStart runs with the app's files and database in place (for state of earlier sessions).
     */
    fun startApp(runtimes: Map<String, String>, experiments: List<String>, beforeStart: () -> Unit = {}): AppActivity {
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        freeMemory(activity)
        val arr = JSONArray()
        for (name in experiments) arr.put(JSONObject().put("expName", name).put("chosenVariant", "1"))
        Cocos2dxLocalStorage.setItem("planet_experiments.json", JSONObject().put("arr", arr).toString())
        Cocos2dxLocalStorage.setItem("planet_runtime.json", JSONObject(runtimes).toString())
        File(activity.filesDir, "AD_UNIT_JSON_STORE").writeText(AD_UNIT_JSON)
        AdmonMediationSettings.setActivity(activity)
        beforeStart()
        AdsManager.updateSessionInfo("{\"hasConsent\":true,\"userPuzzleNum\":3}")
        waitFor("the SDK to start") { AdmonMediation.instance.isInitialized }
        return activity
    }

    /** The multi-mediation experiments of ExperimentConstants, each in variant 1. */
    val EXPERIMENTS = listOf("admon_multi_mediation_v2", "admon_multi_mediation_inter_psg",
        "admon_multi_mediation_w2e_psg", "admon_multi_mediation_banner_psg")

    fun scriptGot(prefix: String) = Cocos2dxJavascriptJavaBridge.evaluated.any { it.startsWith(prefix) }

    /**
     * Starts the SDK the way the host does (AdmonMediation.initialize) with a new decision maker,
     * stand-ins reset, and waits for the host's initialize callback.
     */
    fun start(runtimes: Map<String, String>, postBid: Boolean = false, host: HostCalls = HostCalls(), beforeStart: () -> Unit = {}): Activity {
        if (server == null) {
            server = TrackingServer(0)
            System.setProperty("server.track.tracking-host.example", server!!.url())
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
        File(activity.filesDir, "AD_UNIT_JSON_STORE").writeText(AD_UNIT_JSON)
        freeMemory(activity)
        beforeStart()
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
            // The looper's clock moves with real time, so the stand-ins' delayed closes run.
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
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
