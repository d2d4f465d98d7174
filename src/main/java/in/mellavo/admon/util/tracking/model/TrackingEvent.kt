/*
 * One tracked event as stored in tracking_data.bin: the seven sanitized fields, context and order
 * id, plus the build, client time and project it was recorded with. rid, b and cc are the names
 * the upload uses for projectId, versionCode and timestamp.
 */
package `in`.mellavo.admon.util.tracking.model

import kotlinx.serialization.Serializable

@Serializable
data class TrackingEvent(
    val k: String,
    val p: String,
    val c: String,
    val o: String,
    val f: String,
    val g: String,
    val s: String,
    val versionCode: String,
    val timestamp: Long,
    val projectId: String,
    val retry: Int,
    val co: String,
    val oid: String
) {
    val rid: String
        get() = projectId

    val b: String
        get() = versionCode

    val cc: String
        get() = timestamp.toString()

    /**
     * The event without its time and retry count, so two calls with the same fields compare equal.
     */
    fun toComparisonString(): String = "$k:$p:$c:$o:$f:$g:$s:$co:$oid"
}
