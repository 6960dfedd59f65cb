/*
 * Holds per-gym scoring settings decoded from JSON with snake_case keys.
 */
package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only gymId must be present; other missing keys take their defaults, and weights stays unparsed
 * JSON.
 */
@Serializable
data class ScoreConfig(
    @SerialName("gym_id")        val gymId: String,
    val weights: JsonObject? = null,
    @SerialName("weekly_target") val weeklyTarget: Int = 4,
    @SerialName("rest_days_allowed") val restDaysAllowed: Int = 1,
    @SerialName("max_session_hours") val maxSessionHours: Int = 4,
)
