/*
 * A tracking feature that is on for a sampled share of users: its runtime is the sampling
 * percentage (0 to 100), and the roll is made once per initialize.
 */
package `in`.mellavo.admon.feature

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import kotlin.random.Random

abstract class SampledTracking(private val featureName: String, private val runtimeName: String) : FeatureInterface {

    private var samplingPercentage = 0
    var isFeatureEnabled = false
        private set

    override suspend fun initialize() {
        if (loadRuntime()) updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        val runtime = AdmonMediation.instance.admonConfig.getRuntime(runtimeName)
        samplingPercentage = runtime.toIntOrNull() ?: -1
        val loaded = samplingPercentage in 0..100
        FeatureHealth.checkRuntime(featureName, loaded, runtime, samplingPercentage.toString())
        return loaded
    }

    override suspend fun updateEligibility() {
        isFeatureEnabled = Random.nextInt(100) < samplingPercentage
        FeatureHealth.checkEligibility(featureName, isFeatureEnabled, if (isFeatureEnabled) "" else "sampling@", "$samplingPercentage@")
    }
}
