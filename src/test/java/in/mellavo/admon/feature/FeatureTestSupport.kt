/*
 * Shared setup for the feature tests. FeatureTestConfig turns plain flag names and maps into an
 * AdmonConfig. setUpAdmon installs a config and a fresh FeatureController on the AdmonMediation
 * singleton without calling its initialize. waitFor polls a condition while draining the
 * Robolectric main looper.
 */
package `in`.mellavo.admon.feature

import android.app.Activity
import `in`.mellavo.admon.AdmonConfig
import `in`.mellavo.admon.TestAdmonConfig
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** An AdmonConfig whose runtimes, experiment variants and feature flags the test sets. */
open class FeatureTestConfig(
    val runtimes: MutableMap<String, String> = mutableMapOf(),
    val variants: MutableMap<String, Int> = mutableMapOf(),
    val flags: MutableSet<String> = mutableSetOf(),
    private val email: String = "",
) : TestAdmonConfig(15, runtimes, variants, "{\"uid\":\"u-1\"}", wallet = 10, install = 1_700_000_000L) {
    /**
     * A feature switch is on only when its name is in flags, so a test turns one on by adding a
     * name such as "banner".
     */
    override fun userEmail() = email
    override fun featureAdSurfacingBannerEnabled() = "banner" in flags
    override fun featureAdSurfacingInterstitialEnabled() = "interstitial" in flags
    override fun featureAdSurfacingVideoEnabled() = "video" in flags
    override fun featureForceClose() = "forceClose" in flags
    override fun featureRVAfterReward() = "rvAfterReward" in flags
    override fun featureMysteryBoxEnabled() = "mysteryBox" in flags
    override fun featureUIDIntegration() = "uid" in flags
}

/** Gives the SDK an activity, the config and a new FeatureController, marked initialized. */
fun setUpAdmon(config: AdmonConfig): Activity {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    AdmonMediationSettings.setActivity(activity)
    val admon = AdmonMediation.instance
    admon.admonConfig = config
    admon.featureController = FeatureController()
    // Marked by hand, since no initialize call is made here.
    admon.isInitialized = true
    return activity
}

fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // The deadline is checked only while the condition is false, so a condition met right at
        // the deadline still passes; the message names what was awaited.
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        // Runs the tasks posted to the paused Robolectric main looper each round; callbacks posted
        // to the main thread fire only then.
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
