package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One session of the day: in at [inAt] and out at [outAt].
 * An open session (no check-out yet) has `outAt = null`.
 */
@Serializable
data class DaySession(
    @SerialName("in_at") val inAt: String,
    @SerialName("out_at") val outAt: String? = null,
    val method: String,
    @SerialName("auto_closed") val autoClosed: Boolean = false,
)
