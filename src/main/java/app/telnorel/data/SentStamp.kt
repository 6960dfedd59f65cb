/*
 * Pairs a member id with a send-time string, serialized under snake_case keys.
 */
package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SentStamp(
    @SerialName("member_id") val memberId: String,
    @SerialName("sent_at") val sentAt: String,
)
