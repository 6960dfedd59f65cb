/*
 * Describes one scan response decoded with kotlinx.serialization, where @SerialName maps
 * snake_case JSON keys such as check_in_id onto camelCase properties.
 */
package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only result lacks a default, so JSON missing any other key still decodes; an absent streak
 * becomes 0 rather than null.
 */
@Serializable
data class ScanResult(
    val result: String,
    val state: String? = null,
    @SerialName("check_in_id") val checkInId: String? = null,
    @SerialName("member_id") val memberId: String? = null,
    val name: String? = null,
    val code: String? = null,
    @SerialName("photo_path") val photoPath: String? = null,
    @SerialName("plan_name") val planName: String? = null,
    @SerialName("end_date") val endDate: String? = null,
    @SerialName("days_left") val daysLeft: Int? = null,
    val streak: Int = 0,
    val at: String? = null,
)
