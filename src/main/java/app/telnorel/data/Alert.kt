/*
 * Holds one member alert as a kotlinx.serialization record, mapping snake_case keys such as
 * member_id and end_date onto the properties.
 */
package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when memberId, kind or name is missing, while absent optional keys become null,
 * and streak becomes 0.
 */
@Serializable
data class Alert(
    @SerialName("member_id") val memberId: String,
    val kind: String,
    val days: Int? = null,
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    @SerialName("photo_path") val photoPath: String? = null,
    @SerialName("end_date") val endDate: String? = null,
    val streak: Int = 0,
    @SerialName("plan_name") val planName: String? = null
)
