/*
 * Decodes a user's access record: a missing user_id gives a null userId, a missing is_super_admin
 * gives false, and missing gyms give an empty list.
 */
package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MyContext(
    @SerialName("user_id") val userId: String? = null,
    @SerialName("is_super_admin") val isSuperAdmin: Boolean = false,
    val gyms: List<GymAccess> = emptyList(),
)
