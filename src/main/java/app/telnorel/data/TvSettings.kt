/*
 * Holds one gym's TV display settings (template, playlist rotation, ticker, banner, avatars),
 * decoded from and encoded to kotlinx serialization formats with snake_case keys.
 */
package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The gym_id key is required because it has no default; when any other key is missing, decoding
 * falls back to its default, so rotation stays at 20 seconds and the ticker stays off.
 */
@Serializable
data class TvSettings(
    @SerialName("gym_id") val gymId: String,
    val template: String = "arena",
    val playlist: List<String> = emptyList(),
    @SerialName("rotate_seconds") val rotateSeconds: Int = 20,
    @SerialName("ticker_enabled") val tickerEnabled: Boolean = false,
    @SerialName("ticker_text") val tickerText: String? = null,
    @SerialName("banner_text") val bannerText: String? = null,
    @SerialName("banner_until") val bannerUntil: String? = null,
    @SerialName("show_avatars") val showAvatars: Boolean = true,
)
