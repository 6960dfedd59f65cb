/*
 * Serializable tally of sent, failed and skipped counts, with optional error text.
 */
package app.telnorel.data

import kotlinx.serialization.Serializable

@Serializable
data class SendResult(val sent: Int = 0, val failed: Int = 0, val skipped: Int = 0, val error: String? = null)
