package app.telnorel.data

import kotlinx.serialization.Serializable

/**
 * A recorded check-in waiting to reach the backend, identified by [clientRef].
 */
@Serializable
data class PendingScan(
    val clientRef: String,
    val token: String? = null,
    val memberId: String? = null,
    val method: String,
    val at: String,
)
