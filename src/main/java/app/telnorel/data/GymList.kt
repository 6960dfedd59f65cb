/*
 * Serializable wrapper that carries a list of AdminGym entries as the field gyms.
 */
package app.telnorel.data

import kotlinx.serialization.Serializable

@Serializable
data class GymList(val gyms: List<AdminGym>)
