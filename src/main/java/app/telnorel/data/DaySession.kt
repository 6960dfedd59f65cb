package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Одна смена за день: вход [inAt] и выход [outAt].
 * Открытая смена (не было выхода) — `outAt = null`.
 */
@Serializable
data class DaySession(
    @SerialName("in_at") val inAt: String,
    @SerialName("out_at") val outAt: String? = null,
    val method: String,
    @SerialName("auto_closed") val autoClosed: Boolean = false,
)
