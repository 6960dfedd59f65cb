/*
 * Wraps the admin-gyms Supabase edge function as typed suspend calls. Each method puts the
 * operation name under action in a JSON body, sends it through call, and decodes the reply text
 * with appJson.
 */
package app.telnorel.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.functions.functions
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Calls the admin-gyms edge function.
 */
class AdminRepository(private val supabase: SupabaseClient) {

    /**
     * Decodes a GymList wrapper and returns only its gyms list.
     */
    suspend fun gyms(): List<AdminGym> =
        appJson.decodeFromString<GymList>(call(buildJsonObject { put("action", "list") })).gyms

    /**
     * Returns only the owner part of the CreatedGym reply.
     */
    suspend fun createGym(
        name: String, slug: String, phone: String?, email: String?, address: String?, website: String,
        primaryColor: String?, accentColor: String?, ownerEmail: String, ownerName: String,
    ): Credentials = appJson.decodeFromString<CreatedGym>(call(buildJsonObject {
        put("action", "create_gym")
        putJsonObject("gym") {
            put("name", name); put("slug", slug)
            put("phone", phone); put("email", email); put("address", address); put("website", website)
            // Null colors are sent as JSON null rather than omitted, as with phone, email and
            // address.
            putJsonObject("brand_colors") { put("primary", primaryColor); put("accent", accentColor) }
        }
        put("owner_email", ownerEmail)
        put("owner_name", ownerName)
    })).owner

    suspend fun resetOwner(gymId: String): Credentials = appJson.decodeFromString<Credentials>(call(buildJsonObject {
        put("action", "reset_owner"); put("gym_id", gymId)
    }))

    suspend fun updateGym(gymId: String, patch: JsonObject) {
        // The reply text is read but not decoded, so any response body is ignored.
        call(buildJsonObject { put("action", "update_gym"); put("gym_id", gymId); put("patch", patch) })
    }

    private suspend fun call(body: JsonObject): String =
        supabase.functions.invoke("admin-gyms", body).bodyAsText()
}
