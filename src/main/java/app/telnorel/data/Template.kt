package app.telnorel.data

import kotlinx.serialization.Serializable

/** A message template of the gym; [id] is "" for one not saved yet. */
@Serializable
data class Template(
    val id: String = "",
    val channel: String,
    val kind: String? = null,
    val name: String,
    val subject: String? = null,
    val body: String,
    val marketing: Boolean = false,
) {
    val label: String get() = name
}
