/*
 * Checks FeatureController's features one at a time against the shared AdmonMediation instance
 * under Robolectric. Each test builds a FeatureTestConfig with the flags, runtimes and experiment
 * variants it needs, hands it to setUpAdmon and runs initialize() blocking before driving the
 * features through onAction JSON or direct calls. Work the SDK does off the test thread is awaited
 * with waitFor before results are read from the controller, the database or the ad libraries.
 */
package `in`.mellavo.admon.feature

import android.content.Intent
import com.applovin.sdk.AppLovinSdk
import com.inmobi.sdk.InMobiSdk
import com.mobilefuse.sdk.MobileFuseTargetingData
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeatureControllerTest {

    /**
     * Getters rather than stored values, so each use reads the instance and controller as the
     * current test set them up.
     */
    private val admon get() = AdmonMediation.instance
    private val fc get() = admon.featureController

    @Test
    fun purchaseAndPuzzleClearActionsUpdateTheHistoricalClient() {
        setUpAdmon(FeatureTestConfig())
        // initialize suspends, so runBlocking holds the test until it has finished.
        runBlocking { fc.initialize() }
        assertTrue(fc.historicalClientFeature.isInitialized)
        // A new config starts as a non-payer; the purchase action below flips it.
        assertFalse(fc.historicalClientFeature.userPayerStatus)

        admon.onAction("{\"action\":\"onPurchase\",\"purchaseAmount\":1.99,\"isSubscription\":false}")
        waitFor("the purchase") { fc.historicalClientFeature.userPayerStatus }

        admon.onAction("{\"action\":\"onPuzzleClear\",\"puzzleType\":\"daily\",\"puzzleTime\":42}")
        val games = DataBaseHelper.instance.database.aggregatedGameDataQueries
        // The row is keyed by today's midnight timestamp and the puzzle type from the action.
        waitFor("the puzzle row") { games.getData(MediationUtil.midnightTimestamp, "daily").executeAsOneOrNull() != null }
        val row = games.getData(MediationUtil.midnightTimestamp, "daily").executeAsOne()
        // One puzzle, with the 42 s from the action as its clear time.
        assertEquals(1L, row.puzzleCount)
        assertEquals(42L, row.puzzleClearTime)
        // The purchase amount is also saved in the settings store.
        assertTrue(DataBaseHelper.getFromSettings("USER_DATA_STORE")!!.contains("1.99"))
    }

    @Test
    fun runtimeUpdateReReadsBannerSurfacingThatFailedAtStart() {
        val config = FeatureTestConfig(flags = mutableSetOf("banner"), variants = mutableMapOf("admon_banner_surfacing" to 1))
        setUpAdmon(config)
        runBlocking { fc.initialize() }
        // With the surfacing runtime absent at start, session data carries no asb key.
        assertNull(fc.getSessionData(JsonObject(mapOf()))["asb"])

        // Filling the runtime and sending onRuntimeUpdated makes the feature read it again without
        // a new initialize.
        config.runtimes["banner_surfacing_var1"] = "3"
        admon.onAction("{\"action\":\"onRuntimeUpdated\"}")
        waitFor("banner surfacing") { fc.getSessionData(JsonObject(mapOf()))["asb"] != null }
    }

    @Test
    fun popupDismissedEndsTheRvAfterRewardPopup() {
        val config = FeatureTestConfig(flags = mutableSetOf("rvAfterReward"),
            runtimes = mutableMapOf("rv_after_reward_var1" to "3:1"), variants = mutableMapOf("admon_rv_after_reward" to 1))
        setUpAdmon(config)
        runBlocking { fc.initialize() }
        // trim removes the quotes a JSON string primitive keeps in toString; the first grant
        // carries the popup, the next does not while it is showing.
        assertEquals("rvAfterReward", fc.getGrantApprovedData()["popup"]?.toString()?.trim('"'))
        assertNull(fc.getGrantApprovedData()["popup"])

        admon.onAction("{\"action\":\"onPopupDismissed\",\"popup\":\"rvAfterReward\",\"dismissType\":\"close\"}")
        waitFor("the dismissal") { fc.rewardedVideoFeatureController.rvAfterRewardFeature?.isPopupShowing == false }
        // A dismissal alone does not offer the popup again; a puzzle clear after it does.
        assertNull(fc.getGrantApprovedData()["popup"])
        fc.onPuzzleClear(JsonObject(mapOf()))
        assertNotNull(fc.getGrantApprovedData()["popup"])
    }

    @Test
    fun rewardedCompletionFromTheMysteryBoxReturnsItsRewards() {
        val config = FeatureTestConfig(flags = mutableSetOf("mysteryBox"),
            runtimes = mutableMapOf("admon_w2e_mystery_box_var1" to "coins_50:hint_1"), variants = mutableMapOf("admon_w2e_mystery_box" to 1))
        setUpAdmon(config)
        // With this stored value the first completion gives the first reward in the runtime list,
        // coins_50.
        DataBaseHelper.saveToSettings("MYSTERY_BOX_DATA_STORE", "0")
        runBlocking { fc.initialize() }
        val rv = fc.rewardedVideoFeatureController

        rv.setRvTriggerParameters("{\"source\":\"mystery_box\"}")
        assertEquals("{\"mystery_box\":\"coins_50\"}", rv.onRewardedVideoCompleted(false))
        // A completion with no trigger set just before it returns an empty answer.
        assertEquals("", rv.onRewardedVideoCompleted(false))
        rv.setRvTriggerParameters("{\"source\":\"mystery_box\"}")
        // A completion passed true gives nothing, yet the next reward is not used up: the
        // following completion gives hint_1.
        assertEquals("", rv.onRewardedVideoCompleted(true))
        rv.setRvTriggerParameters("{\"source\":\"mystery_box\"}")
        assertEquals("{\"mystery_box\":\"hint_1\"}", rv.onRewardedVideoCompleted(false))
    }

    @Test
    fun forceCloseClosesAShowingAdOfAPausedAppAfterItsTime() {
        val config = FeatureTestConfig(flags = mutableSetOf("forceClose"),
            runtimes = mutableMapOf("admon_force_close_inter_set1" to "1:1_1:0:1:all:0:1", "admon_force_close_inter_set2" to "0:1_1:0:1:all:0:1"),
            variants = mutableMapOf("admon_inter_force_close" to 1))
        val activity = setUpAdmon(config)
        runBlocking { fc.initialize() }
        // Marks the app paused for an ad, the state force close acts on; it is cleared at the end
        // so later tests start unpaused.
        admon.applicationData.setAdAppPauseStatus(true, "ad")

        fc.onAdDisplayed(AdUnitIt("INTERSTITIAL_1", 1, 1, "it-1", "interstitial", 0))
        // This unit's force-close time reads 1, so the close is awaited within 5 s.
        assertEquals(1, fc.forceCloseFeature!!.forceCloseTime)
        waitFor("the force close", 5_000) { fc.forceClose.didForceCloseAd() }
        waitFor("the activity restart") { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        // The restart carries FLAG_ACTIVITY_CLEAR_TOP, which brings the existing activity forward
        // and finishes any above it.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        admon.applicationData.setAdAppPauseStatus(false, "")
    }

    @Test
    fun uidTokenIsFetchedAndHandedToTheNetworks() {
        // The email carries padding spaces and capitals, and a token must still come back.
        setUpAdmon(FeatureTestConfig(flags = mutableSetOf("uid"), email = " A.b+x@Gmail.com "))
        runBlocking { fc.initialize() }
        waitFor("the uid process") { fc.uidIntegration.isProcessComplete }
        val token = fc.featurePlatform.getUIDToken()
        assertNotNull(token)
        // The same token must reach each library's own setting: the AppLovin extra parameter, the
        // InMobi and MobileFuse ids under uidapi.com, and getUidToken for od.
        assertEquals(token, AppLovinSdk.getInstance(AdmonMediationSettings.instance.activity!!).settings.extraParameters["uid2_token"])
        assertEquals(token, InMobiSdk.getPublisherProvidedUnifiedId().getString("uidapi.com"))
        assertEquals(token, MobileFuseTargetingData.getExtendedUserId("uidapi.com"))
        assertEquals(token, fc.uidIntegration.getUidToken("od"))
    }
}
