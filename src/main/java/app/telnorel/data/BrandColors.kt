package app.telnorel.data

import kotlinx.serialization.Serializable

/**
 * Brand color tokens. Both values are optional and default to null
 * when absent.
 */
@Serializable
data class BrandColors(
    val primary: String? = null,
    val accent: String? = null,
)
