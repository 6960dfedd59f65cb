package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The member fields embedded in a check-in row. */
@Serializable
data class MemberRef(
    val name: String,
    @SerialName("photo_path") val photoPath: String? = null,
    val code: String = "",
)
