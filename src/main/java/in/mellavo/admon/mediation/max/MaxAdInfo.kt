/*
 * Serializable record of one mediated ad's unit, network and placement details; only revenue stays
 * mutable after construction.
 */
package `in`.mellavo.admon.mediation.max

import kotlinx.serialization.Serializable

@Serializable
data class MaxAdInfo(
    val formatLabel: String?,
    val adUnitId: String,
    val networkName: String,
    val networkPlacement: String,
    val placement: String,
    val waterfallName: String?,
    val encryptedCpm: String?,
    val adReviewCreativeId: String?,
    var revenue: Double
)
