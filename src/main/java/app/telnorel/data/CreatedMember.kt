/*
 * Holds a member record decoded from JSON by kotlinx.serialization, with snake_case keys mapped
 * onto camelCase properties.
 */
package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default value, so decoding fails if any of the five keys is missing.
 */
@Serializable
data class CreatedMember(
    @SerialName("member_id") val memberId: String,
    val code: String,
    @SerialName("end_date") val endDate: String,
    @SerialName("qr_token") val qrToken: String,
    @SerialName("web_token") val webToken: String,
)
