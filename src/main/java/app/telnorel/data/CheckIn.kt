/*
 * Models one member check-in record for kotlinx serialization, mapping snake_case JSON keys to
 * properties.
 */
package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, memberId, inAt and method are required; outAt defaults to null and each flag to false.
 */
@Serializable
data class CheckIn(
    val id: String,
    @SerialName("member_id") val memberId: String,
    @SerialName("in_at") val inAt: String,
    @SerialName("out_at") val outAt: String? = null,
    val method: String,
    @SerialName("auto_closed") val autoClosed: Boolean = false,
    val denied: Boolean = false,
    val overridden: Boolean = false,
    val voided: Boolean = false,
)
