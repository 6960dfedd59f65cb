/*
 * Serializable record pairing a day value with its visit and member counts.
 */
package app.telnorel.data

import kotlinx.serialization.Serializable

@Serializable
data class DailyTotal(
    val day: String,
    val visits: Int,
    val members: Int,
)
