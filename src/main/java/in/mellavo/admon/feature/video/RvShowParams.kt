/*
 * Serializable holder for the source a rewarded video was triggered from.
 */
package `in`.mellavo.admon.feature.video

import kotlinx.serialization.Serializable

@Serializable
data class RvShowParams(
    var source: String = "",
)
