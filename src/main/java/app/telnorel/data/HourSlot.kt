/*
 * Pairs an open and a close value as plain strings, both required when decoding.
 */
package app.telnorel.data

import kotlinx.serialization.Serializable

@Serializable data class HourSlot(val open: String, val close: String)
