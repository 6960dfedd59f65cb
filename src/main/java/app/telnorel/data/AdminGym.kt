/*
 * A serializable gym record whose snake_case JSON keys map onto camelCase properties.
 */
package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing trial_ends_at decodes as null and missing counts as zero, but member_limit has no
 * default, so its key is required.
 */
@Serializable
data class AdminGym(
    val id: String,
    val slug: String,
    val name: String,
    val status: String,
    @SerialName("member_limit") val memberLimit: Int,
    @SerialName("trial_ends_at") val trialEndsAt: String? = null,
    @SerialName("active_members") val activeMembers: Int = 0,
    @SerialName("check_ins_24h") val checkIns24h: Int = 0,
)
