/*
 * Holds one message record that is read from or written to serialized data.
 */
package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing kind, subject or body decodes as null, and a missing automated decodes as false;
 * sentAt uses the sent_at key.
 */
@Serializable
data class Message(
    val id: String,
    val channel: String,
    val kind: String? = null,
    val subject: String? = null,
    val body: String? = null,
    val status: String,
    val automated: Boolean = false,
    @SerialName("sent_at") val sentAt: String,
)
