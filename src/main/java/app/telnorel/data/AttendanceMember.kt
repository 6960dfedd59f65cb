/*
 * Holds one member's attendance decoded from snake_case JSON keys; contact and plan fields default
 * to null, sessions to empty and minutes to zero.
 */
package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// A member's attendance, with their sessions of the day.
@Serializable
data class AttendanceMember(
    @SerialName("member_id") val memberId: String,
    val name: String,
    val code: String,
    @SerialName("photo_path") val photoPath: String? = null,
    val phone: String? = null,
    val status: String,                        // 'present' means present
    val sessions: List<DaySession> = emptyList(),
    @SerialName("total_minutes") val totalMinutes: Int = 0,
    @SerialName("plan_name") val planName: String? = null
) {
    /**
     * Exact, case-sensitive match, so "Present" gives false; with no backing field, it isn't
     * serialized.
     */
    val present get() = status == "present"
}
