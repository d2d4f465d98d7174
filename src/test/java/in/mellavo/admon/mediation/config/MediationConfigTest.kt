package `in`.mellavo.admon.mediation.config

import android.app.Activity
import com.applovin.sdk.AppLovinStandIn
import `in`.mellavo.admon.TestAdmonConfig
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.Mediation
import `in`.mellavo.admon.util.GameSpecificUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The "maxAds" config as Mediation.initialize applies it: this client's entry, the experiment
 * variant per format (reset to 0 when the build is too old for it) and the ad-unit fallback chain.
 */
@RunWith(RobolectricTestRunner::class)
class MediationConfigTest {
    private val maxAds = """[{
        "banner": {"1": {"order": "pc", "buildNum": 90, "default": ["bn-v1-a", "bn-v1-b"]}},
        "interstitial": {"0": {"order": "ec^^d_dt", "itDefault": ["it-v0-a"]},
                         "2": {"buildNum": 200, "itDefault": ["it-v2"]}}
    }]"""

    private fun start(): Mediation {
        AppLovinStandIn.reset()
        AdmonMediationSettings.setActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        val admon = AdmonMediation.instance
        admon.admonConfig = TestAdmonConfig(31, mapOf("maxAds" to maxAds), mapOf("admon_banner_max" to 1, "admon_inter_max" to 2))
        admon.applicationData.setClientId(0)
        admon.applicationData.setBuildNumber(100)
        admon.mediation = Mediation()
        admon.isInitialized = true
        runBlocking {
            admon.featureController.initialize()
            admon.mediation.initialize(true)
        }
        return admon.mediation
    }

    @Test
    fun variantsAndAdUnitWaterfallsFollowTheConfig() {
        val config = start().mediationConfig
        // Banner variant 1 is allowed from build 90: its default list is used.
        assertEquals(1, config.bannerVariant)
        assertEquals(listOf("bn-v1-a", "bn-v1-b"), config.bannerAdUnit)
        // Interstitial variant 2 needs build 200, so the player falls back to variant 0, whose
        // order has an empty entry.
        assertEquals(0, config.interstitialVariant)
        assertEquals(listOf("it-v0-a"), config.interstitialAdUnit)
        // No video entry: the game's two default rewarded units.
        assertEquals(listOf(GameSpecificUtil.maxDefaultRewardedVideo1AdUnit(), GameSpecificUtil.maxDefaultRewardedVideo2AdUnit()),
            config.videoAdUnit)
    }
}
