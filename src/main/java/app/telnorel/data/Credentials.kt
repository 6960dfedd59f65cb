package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Login credentials; `expires_in_hours` is optional and left out when null. */
@Serializable
data class Credentials(
    val email: String,
    val password: String,
    @SerialName("expires_in_hours") val expiresInHours: Int? = null,
)
