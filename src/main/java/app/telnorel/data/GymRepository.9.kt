package app.telnorel.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class GymRepository(private val supabase: SupabaseClient) {

    suspend fun clearTvBanner() {
        supabase.from("tv_settings").update(buildJsonObject {
            // Casting null to String? picks the String overload of put, so a JSON null is written;
            // a bare null would not compile because it matches several overloads.
            put("banner_text", null as String?)
            put("banner_until", null as String?)
        }) {
            filter { eq("gym_id", getGymId()) }
        }
    }

    // Generates a new TV key for this gym on the server and returns it.
    suspend fun rotateTvKey(): String =
        supabase.postgrest.rpc("rotate_tv_key", buildJsonObject {
            put("p_gym", getGymId())
        }).decodeAs<String>()

    // Uploads the logo under a new timestamped path, stores that path on the gym and returns it.
    suspend fun uploadLogo(png: ByteArray): String {
        val path = "${getGymId()}/logo-${System.currentTimeMillis()}.png"
        supabase.storage.from("gym-assets").upload(path, png) {
            // An existing object at this path is not overwritten, so the timestamp keeps each
            // upload's path new.
            upsert = false
            contentType = ContentType.Image.PNG
        }
        // The path is stored only after the upload succeeds, so a failed upload leaves logo_path
        // unchanged.
        updateGym(buildJsonObject { put("logo_path", path) })
        return path
    }

    /**
     * A null or blank path gives null instead of a URL.
     */
    fun logoUrl(path: String?): String? =
        path?.takeIf { it.isNotBlank() }?.let { supabase.storage.from("gym-assets").publicUrl(it) }

    suspend fun recordFaceConsent(memberId: String, accept: Boolean, signedName: String?) {
        supabase.postgrest.rpc("record_face_consent", buildJsonObject {
            put("p_member", memberId)
            put("p_accept", accept)
            put("p_signed_name", signedName)
        })
    }

    // Sends each vector as a JSON array of numbers; the server returns an integer count.
    suspend fun saveFaceEmbeddings(memberId: String, vectors: List<FloatArray>, model: String): Int =
        supabase.postgrest.rpc("save_face_embeddings", buildJsonObject {
            put("p_member", memberId)
            // Two vectors of length 3 become one nested array: [[a,b,c],[d,e,f]].
            put("p_vectors", JsonArray(vectors.map { vector -> JsonArray(vector.map { JsonPrimitive(it) }) }))
            put("p_model", model)
        }).decodeAs<Int>()
}
