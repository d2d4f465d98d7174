/*
 * Runs each single-mediation MAX job end to end in Robolectric. start calls AppLovinStandIn.reset
 * and empties the static MAX registries. It then builds an activity and installs a game-31
 * TestAdmonConfig whose feature switches come from its parameters. Last it runs
 * featureController.initialize and then mediation.initialize(true), in that order. Tests drive ads
 * through AdsManager, Mediation or AdmonMediation lifecycle calls and wait, with the looper clock
 * advancing, for host callbacks recorded in host.calls. AppLovinStandIn fields set after start,
 * such as fillRate, showDurationMs and failingAdUnitIds, steer the loads and shows that follow.
 */
package `in`.mellavo.admon.mediation.max

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinStandIn
import `in`.mellavo.AdsManager
import `in`.mellavo.admon.TestAdmonConfig
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.Mediation
import `in`.mellavo.admon.callbacks.MediationListeners
import `in`.mellavo.admon.data.ApplicationData
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.feature.FeatureController
import `in`.mellavo.admon.data.ApplicationDataField
import `in`.mellavo.admon.mediation.max.model.AndroidMaxAppOpen
import `in`.mellavo.admon.mediation.max.model.AndroidMaxBanners
import `in`.mellavo.admon.mediation.max.model.AndroidMaxInterstitials
import `in`.mellavo.admon.mediation.max.model.AndroidMaxRewardedVideos
import `in`.mellavo.admon.mediation.SingleMediationDecisionMaker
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
 * The single-mediation MAX jobs, started the way Mediation.initialize starts them (game 31, whose
 * default ad unit ids feed MediationConfig) and driven through AdsManager / Mediation; the AppLovin
 * stand-in fills every load unless told otherwise.
 */
@RunWith(RobolectricTestRunner::class)
class MaxSingleMediationJobsTest {
    private val host = object : MediationListeners {
        // Each callback appends a short tag; hidden callbacks carry their argument, as in
        // rvHidden:true or staHidden:5.
        val calls = CopyOnWriteArrayList<String>()
        override fun onInitializationFailed() { calls += "initFailed" }
        override fun onInterstitialAdDisplayed() { calls += "itDisplayed" }
        override fun onInterstitialAdHidden() { calls += "itHidden" }
        override fun onRewardedVideoAdDisplayed() { calls += "rvDisplayed" }
        override fun onRewardedVideoAdHidden(isUserRewarded: Boolean, data: String) { calls += "rvHidden:$isUserRewarded" }
        override fun onMidPuzzleAdDisplayed() { calls += "mpDisplayed" }
        override fun onMidPuzzleAdHidden() { calls += "mpHidden" }
        override fun onAppOpenAdDisplayed() { calls += "aoDisplayed" }
        override fun onAppOpenAdHidden() { calls += "aoHidden" }
        override fun onScreenTransitionAdDisplayed() { calls += "staDisplayed" }
        override fun onScreenTransitionAdHidden(callBackType: Int) { calls += "staHidden:$callBackType" }
    }

    private lateinit var activity: Activity

    /**
     * Each boolean turns on one feature switch of the config, runtimes supplies the runtime
     * strings, and the screen-transition and limited-ad-types variants are both fixed at 1.
     */
    private fun start(
        runtimes: Map<String, String> = emptyMap(),
        multipleBanner: Boolean = false,
        appOpen: Boolean = false,
        screenTransition: Boolean = false,
        confirmedClick: Boolean = false,
        limitedAdTypes: Boolean = false,
    ): SingleMediationDecisionMaker {
        AppLovinStandIn.reset()
        // The MAX registries are process-wide objects; each test starts from empty ones.
        for (registry in listOf(AndroidMaxBanners::class.java, AndroidMaxInterstitials::class.java,
                AndroidMaxRewardedVideos::class.java, AndroidMaxAppOpen::class.java)) {
            registry.declaredFields.filter { HashMap::class.java.isAssignableFrom(it.type) }.forEach {
                it.isAccessible = true
                (it.get(null) as HashMap<*, *>).clear()
            }
        }
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdmonMediationSettings.setActivity(activity)
        val admon = AdmonMediation.instance
        // An anonymous subclass, so that each test picks its own switches.
        admon.admonConfig = object : TestAdmonConfig(31, runtimes, mapOf("admon_screen_transition_ads" to 1, "admon_limited_ad_types_init" to 1)) {
            override fun featureMultipleBannerCachingEnabled() = multipleBanner
            override fun featureAppOpenEnabled() = appOpen
            override fun featureScreenTransitionAdsEnabled() = screenTransition
            override fun featureConfirmedClickEnabled() = confirmedClick
            override fun featureLimitedAdTypesInit() = limitedAdTypes
            // Returns true for every test built here, leaving app-open to its switch and runtime.
            override fun getGameStatusToShowAppOpen() = true
        }
        admon.mediationListeners = host
        admon.mediation = Mediation()
        // Replaced along with Mediation, so that neither carries state from an earlier test on the
        // shared singleton.
        admon.featureController = FeatureController()
        admon.isInitialized = true
        runBlocking {
            admon.featureController.initialize()
            admon.mediation.initialize(true)
        }
        // The !! fails start itself if initialize(true) set up no single decision maker.
        return admon.mediation.singleMediationDecisionMaker!!
    }

    /** Waits in real time, the main looper's clock moving along (a shown ad closes on it). */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            assertTrue("timed out waiting for $what: ${host.calls}", System.currentTimeMillis() < end)
            Thread.sleep(10)
            // The clock moves 10 ms per round, matching the sleep, so timed main-thread work keeps
            // pace with the wall clock.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        }
    }

    private fun bannerViews(): List<MaxAdView> {
        // Banners are found as direct MaxAdView children of the content root; views nested deeper
        // are not seen.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<MaxAdView>()
    }

    private fun showAndHideBanner() {
        // Asked before the SDK has finished starting: the wish is kept and honoured after init.
        AdsManager.showBanner("")
        waitFor("a visible banner") { bannerViews().any { it.visibility == View.VISIBLE } }
        AdsManager.hideBanner("")
        // Requires at least one banner view, because all() is true on an empty list and a removed
        // banner would otherwise pass as hidden.
        waitFor("the banner to hide") { bannerViews().isNotEmpty() && bannerViews().all { it.visibility == View.GONE } }
    }

    @Test
    fun bannerShowsAndHidesInSingleBannerMode() {
        start()
        showAndHideBanner()
        // Single mode leaves exactly one banner view, placed as BANNER.
        assertEquals(listOf("BANNER"), bannerViews().map { it.placement })
    }

    @Test
    fun bannerShowsAndHidesInMultipleBannerMode() {
        // variants:maxBannerAdUnits:bannerThreshold:refreshInterval:reloadInterval:minMemory:tracking
        start(mapOf("admon_multiple_banner" to "0_1_2_3:2:1:30:60:-1:0"), multipleBanner = true)
        showAndHideBanner()
        // The pool's units are named banner_0..n.
        assertEquals(listOf("banner_0"), bannerViews().map { it.placement })
    }

    @Test
    fun confirmedClickSessionsAreSavedOnPause() {
        // variants:networks:alternateAdUnit:clickLimit
        start(mapOf("admon_confirmed_click" to "0_1_2_3:applovin:alt-1:5"), confirmedClick = true)
        // The pause is what triggers the save; the wait polls the store because the write may land
        // later.
        AdmonMediation.instance.onAppPause()
        waitFor("the saved feature state") {
            // A null string, meaning nothing saved yet, keeps the wait going until the cc entry
            // appears.
            DataBaseHelper.instance.primitiveSettings.getStringOrNull("ADMON_FEATURES_DATA_STORE")?.contains("\"cc\":\"1@0\"") == true
        }
    }

    @Test
    fun interstitialShowReachesTheHost() {
        val sdm = start()
        // Waiting first means the show call finds a loaded interstitial.
        waitFor("an interstitial") { sdm.isInterstitialAvailable() }
        AdsManager.showInterstitial("")
        waitFor("the interstitial close") { "itHidden" in host.calls }
        // Only the close is awaited; the display tag is checked after it.
        assertTrue(host.calls.toString(), "itDisplayed" in host.calls)
    }

    @Test
    fun interstitialStillLoadsWhenLimitedAdTypesInitLeavesNoBackfill() {
        // Crash thresholds of 0 put the user in phase 2: one interstitial unit, no backfill unit.
        val sdm = start(mapOf("limited_ad_types_init_var1" to "0_0:7:60:0"), limitedAdTypes = true)
        // Phase 2 has no backfill unit, so this availability must come from the single
        // interstitial unit.
        waitFor("an interstitial") { sdm.isInterstitialAvailable() }
    }

    @Test
    fun interstitialServesAsMidPuzzleAd() {
        val sdm = start()
        // Mid-puzzle availability is asked of the same decision maker; the callbacks below show
        // that it is served from an interstitial.
        waitFor("a mid-puzzle ad") { sdm.isMidPuzzleAdAvailable() }
        var shown: Boolean? = null
        // The lambda receives whether the ad was shown; shown stays null until it runs.
        AdmonMediation.instance.mediation.showMidPuzzleAds { shown = it }
        waitFor("the mid-puzzle close") { "mpHidden" in host.calls }
        assertEquals(true, shown)
        // A mid-puzzle show reports through the mid-puzzle callbacks and not through the
        // interstitial display callback.
        assertTrue(host.calls.toString(), "mpDisplayed" in host.calls && "itDisplayed" !in host.calls)
    }

    @Test
    fun appOpenAdShowsOnResume() {
        // launchSwitch:minCohort:payerFlag:minPuzzle:coolDown:frequencyGap:timeLastAds:minSessionDay:
        // puzzleGap:itCompareSwitch:itCompareMultiplier:screens:backfillSwitch:samplingRate
        val sdm = start(mapOf("admon_app_open_surfacing" to "1:0:1_1:0:0:1:0_0:0:0:0:1.2:1_0_0_0_0:0:1.0"), appOpen = true)
        // The === check makes sure the singleton still holds this decision maker; a missing
        // APP_OPEN unit gives null, which == true treats as not yet loaded.
        waitFor("an app-open ad") { AdmonMediation.instance.mediation.singleMediationDecisionMaker === sdm && sdm.maxController!!.getAdUnitForName("APP_OPEN")?.loaded == true }
        // Resuming the app is what shows the app-open ad here; no show call is made.
        AdmonMediation.instance.onAppResume(true)
        waitFor("the app-open close") { "aoHidden" in host.calls }
        assertTrue(host.calls.toString(), "aoDisplayed" in host.calls)
    }

    @Test
    fun screenTransitionAdCreditsItsReward() {
        // With sta_var1 at 1:5, the 5 comes back as the hidden callback's argument, staHidden:5.
        val sdm = start(mapOf("sta_var1" to "1:5"), screenTransition = true)
        waitFor("an interstitial") { sdm.isInterstitialAvailable() }
        // showScreenTransitionAds suspends, so it runs in runBlocking and returns whether the show
        // went ahead.
        val shown = runBlocking { AdmonMediation.instance.mediation.showScreenTransitionAds() }
        assertEquals(true, shown)
        waitFor("the screen-transition close") { "staHidden:5" in host.calls }
        // The ad is served from an interstitial, yet it reports through its own callbacks, so no
        // itHidden is recorded.
        assertTrue(host.calls.toString(), "staDisplayed" in host.calls && "itHidden" !in host.calls)
    }

    @Test
    fun rewardedVideoClosedAtOnceIsNotGranted() {
        // The player closes the video right after its reward: watched completely, but for less
        // than the 5 s the grant rule asks for.
        val sdm = start()
        // Set after start and before the video loads and shows; 0 ms makes the ad close as soon as
        // it is shown.
        AppLovinStandIn.showDurationMs = 0
        waitFor("a rewarded video") { sdm.isRewardedVideoAvailable() }
        AdsManager.showRewardedVideo("")
        waitFor("the rewarded close") { host.calls.any { it.startsWith("rvHidden") } }
        // Filtering on the rv prefix drops other formats' callbacks; the display must come first,
        // and the reward must be refused.
        assertEquals(listOf("rvDisplayed", "rvHidden:false"), host.calls.filter { it.startsWith("rv") })
    }

    @Test
    fun rewardedBackfillWatchedToItsEndIsGrantedWhenTheAppResumesFirst() {
        // Both rewarded units fail, so the interstitial-type RV_BACKFILL fills the rewarded slot;
        // the app resumes before the SDK's hidden callback arrives.
        val sdm = start()
        // Added after start; from then on, loads of these two units fail while the other units
        // still fill.
        AppLovinStandIn.failingAdUnitIds += listOf("11967b9af272f471", "fdec84fb2e185c58")
        waitFor("a rewarded video") { sdm.isRewardedVideoAvailable() }
        AdsManager.showRewardedVideo("")
        waitFor("the rewarded display") { "rvDisplayed" in host.calls }
        // The resume falls between the display and the SDK's hidden callback, the order in which
        // the grant must still hold.
        AdmonMediation.instance.onAppResume(true)
        waitFor("the rewarded close") { host.calls.any { it.startsWith("rvHidden") } }
        // The backfill reports through the rewarded callbacks and grants the reward.
        assertEquals(listOf("rvDisplayed", "rvHidden:true"), host.calls.filter { it.startsWith("rv") })
    }

    private fun capRVCount(): Int {
        // capRVCount is read by reflection from the private applicationDataField of
        // ApplicationData.
        val field = ApplicationData::class.java.getDeclaredField("applicationDataField")
        field.isAccessible = true
        return (field.get(AdmonMediation.instance.applicationData) as ApplicationDataField).adDataField.capRVCount
    }

    private fun showRewardedVideo(): Boolean {
        var shown: Boolean? = null
        // The result arrives through a callback, possibly later, so it is polled until set.
        AdmonMediation.instance.mediation.showRewardedVideo("") { shown = it }
        waitFor("the show result") { shown != null }
        // Non-null here, because the wait fails the test on timeout otherwise.
        return shown!!
    }

    @Test
    fun rewardedVideoCountsTowardsTheCapOnlyWhenShown() {
        val sdm = start()
        // With fillRate at 0.0 loads fail; the retryCount wait confirms that at least one VIDEO_1
        // load failed before the show.
        AppLovinStandIn.fillRate = 0.0
        waitFor("a failed load") { (sdm.maxController!!.getAdUnitForName("VIDEO_1")?.retryCount ?: 0) > 0 }
        val before = capRVCount()
        // A failed show leaves the cap count where it was.
        assertFalse(showRewardedVideo())
        assertEquals(before, capRVCount())
        // The retry after the failed load fills.
        AppLovinStandIn.fillRate = 1.0
        waitFor("a rewarded video") { sdm.isRewardedVideoAvailable() }
        assertTrue(showRewardedVideo())
        // A successful show adds exactly one to the cap count.
        assertEquals(before + 1, capRVCount())
    }
}
