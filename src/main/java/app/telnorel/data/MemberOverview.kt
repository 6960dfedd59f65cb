package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Overview row for a member: profile, membership and attendance. */
@Serializable
data class MemberOverview(
    val id: String,
    @SerialName("gym_id") val gymId: String,
    val code: String,
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    // Stored path for the member's photo.
    @SerialName("photo_path") val photoPath: String? = null,
    val gender: String? = null,
    val dob: String? = null,
    @SerialName("weight_kg") val weightKg: Double? = null,
    val notes: String? = null,
    val status: String,
    @SerialName("tv_opt_out") val tvOptOut: Boolean = false,
    @SerialName("tv_hidden") val tvHidden: Boolean = false,
    // Consent to show this member's face on the TV board.
    @SerialName("consent_face") val consentFace: Boolean = false,
    // Membership.
    @SerialName("plan_name") val planName: String? = null,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("end_date") val endDate: String? = null,
    @SerialName("days_left") val daysLeft: Int? = null,
    @SerialName("membership_state") val membershipState: String,
    // Attendance.
    @SerialName("last_visit_date") val lastVisitDate: String? = null,
    @SerialName("days_since_visit") val daysSinceVisit: Int? = null,
    val streak: Int = 0,
    @SerialName("longest_streak") val longestStreak: Int = 0,
    @SerialName("total_points") val totalPoints: Double = 0.0,
    @SerialName("visits_total") val visitsTotal: Int = 0,
    // Currently inside the gym.
    @SerialName("inside_now") val insideNow: Boolean = false,
    // When the member last checked in, as an instant.
    @SerialName("last_attended_at") val lastAttendedAt: String? = null,
)
