/*
 * Holds daily and membership counts decoded from snake_case JSON keys via kotlinx.serialization;
 * each count falls back to zero when its key is absent.
 */
package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when today is missing, since it is the only property without a default.
 */
@Serializable
data class HomeSummary(
    val today: String,
    @SerialName("check_ins_today") val checkInsToday: Int = 0,
    @SerialName("inside_now") val insideNow: Int = 0,
    @SerialName("denied_today") val deniedToday: Int = 0,
    @SerialName("active_members") val activeMembers: Int = 0,
    @SerialName("member_limit") val memberLimit: Int = 0,
    @SerialName("expiring_week") val expiringWeek: Int = 0,
    val inactive: Int = 0
)
