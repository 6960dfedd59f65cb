/*
 * Serializable plan record: snake_case JSON fields map to camelCase properties, and id, gymId and
 * active fall back to defaults when absent. durationLabel turns the duration value and unit into
 * display text.
 */
package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Plan(
    val id: String = "",
    @SerialName("gym_id") val gymId: String = "",
    val name: String,
    @SerialName("duration_value") val durationValue: Int,
    @SerialName("duration_unit") val durationUnit: String,
    val price: Double,
    val active: Boolean = true,
) {
    val durationLabel: String
        get() = if (durationUnit == "day") {
            if (durationValue == 1) "1 day" else "$durationValue days"
        } else {
            if (durationValue == 1) "1 month" else "$durationValue months"
        }
}
