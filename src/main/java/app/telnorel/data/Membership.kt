package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One paid period of a member's plan. */
@Serializable
data class Membership(
    val id: String,
    @SerialName("plan_name") val planName: String? = null,
    @SerialName("start_date") val startDate: String,
    @SerialName("end_date") val endDate: String,
    val amount: Double? = null,
)
