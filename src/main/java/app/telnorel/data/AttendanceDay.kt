/*
 * Describes one day's attendance counts and flags as a serializable record.
 */
package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON key is_future fills isFuture; other keys match property names.
 */
@Serializable
data class AttendanceDay(
    val day: String,
    val open: Boolean,
    val present: Int,
    val absent: Int,
    val expected: Int,
    @SerialName("is_future") val isFuture: Boolean,
)
