package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// A check-in row joined with its member's display fields.
@Serializable
data class CheckInWithMember(
    val id: String,
    @SerialName("member_id") val memberId: String,
    @SerialName("in_at") val inAt: String,
    @SerialName("out_at") val outAt: String? = null,
    val method: String,
    @SerialName("auto_closed") val autoClosed: Boolean = false,
    val denied: Boolean = false,
    val overridden: Boolean = false,
    val members: MemberRef
)
