/*
 * What an ad source tells about the ad it loaded or showed: the network that filled it, the
 * network's placement and the creative id. Any of them may be unknown.
 */
package `in`.mellavo.admon.adSources

data class AdData(
    val networkName: String? = null,
    val networkPlacement: String? = null,
    val creativeId: String? = null
)
