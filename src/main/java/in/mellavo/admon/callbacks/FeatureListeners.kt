/*
 * Two callbacks that carry string data, both with empty defaults, so overriding either is
 * optional.
 */
package `in`.mellavo.admon.callbacks

interface FeatureListeners {

    fun rvAfterRewardData(data: String) {}

    fun rvCoolDownPayersData(data: String) {}
}
