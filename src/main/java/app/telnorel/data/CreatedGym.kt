package app.telnorel.data

import kotlinx.serialization.Serializable

// Result of creating a gym: the credentials for the new gym-owner account.
@Serializable
data class CreatedGym(
    val owner: Credentials
)
