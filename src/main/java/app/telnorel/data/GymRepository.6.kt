package app.telnorel.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.storage.storage
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.hours

/** Owner/staff day-to-day data access. */
class GymRepository(private val supabase: SupabaseClient) {
    private val gymId: String
        get() = RepoCache.gymId ?: error("Not signed in to a gym")

    // ── Gym ──
    lateinit var gym: Gym
        private set

    /** Template tokens substitute as `{{gym_name}}` etc. */
    val gymTokens: Map<String, String>
        get() = mapOf(
            "gym_name" to gym.name,
            "gym_city" to gym.city,
            "classes_url" to gym.classesUrl,
        )

    suspend fun updateGymContact(email: String, phone: String, website: String) {
        supabase.from("gyms").update(
            buildJsonObject {
                put("contact_email", email)
                put("contact_phone", phone)
                put("website", website)
            }
        ) { filter { eq("id", RepoCache.gymId!!) } }
        // The local copy changes only after the update call returns. If that call throws, gym
        // keeps its old values.
        gym = gym.copy(contactEmail = email, contactPhone = phone, website = website)
    }

    // ── Members ──
    suspend fun updateMember(id: String, patch: JsonObject) {
        supabase.from("members").update(patch) { filter { eq("id", id) } }
    }

    suspend fun uploadPhoto(memberId: String, jpeg: ByteArray): String {
        // Each member has one fixed path per gym, so a new upload replaces the old photo, and
        // upsert lets it overwrite.
        val path = "${this.gymId}/$memberId.jpg"
        supabase.storage.from("member-photos").upload(path, jpeg) {
            upsert = true
            contentType = io.ktor.http.ContentType.Image.JPEG
        }
        updateMember(memberId, buildJsonObject { put("photo_path", path) })
        // Dropping the cached URL makes the next photoUrl call sign a new URL for the replaced
        // image.
        signedUrls.remove(path)
        return path
    }

    /** member-photos is a private bucket: short-lived signed URLs, cached
     *  slightly less than their 1h lifetime, and never remembered as absent. */
    private val signedUrls = ConcurrentHashMap<String, Pair<String, Long>>()
    suspend fun photoUrl(path: String?): String? {
        if (path.isNullOrBlank()) return null
        val now = System.currentTimeMillis()
        // A cached URL is reused only until its 50-minute mark, ten minutes before the signed URL
        // itself expires.
        signedUrls[path]?.let { (url, expires) -> if (expires > now) return url }
        // Failures return null and are not cached, so the next call tries to sign again.
        return runCatching {
            supabase.storage.from("member-photos")
                .createSignedUrl(path, expiresIn = 1.hours)
                .also { signedUrls[path] = it to now + 50 * 60 * 1000 }
        }.getOrNull()
    }

    // ── Templates ──
    suspend fun templates(channel: String? = null): List<Template> =
        supabase.from("templates").select {
            filter {
                eq("gym_id", this@GymRepository.gymId)
                // A null channel returns templates of every channel.
                channel?.let { eq("channel", it) }
            }
            order("name", Order.ASCENDING)
        }.decodeList()

    suspend fun saveTemplate(t: Template) {
        val patch = buildJsonObject {
            put("gym_id", this@GymRepository.gymId)
            put("channel", t.channel)
            put("kind", t.kind)
            put("name", t.name)
            put("subject", t.subject)
            put("body", t.body)
            put("marketing", t.marketing)
        }
        // A blank id means the template is not stored yet, so it is inserted.
        if (t.id.isBlank()) {
            supabase.from("templates").insert(listOf(patch))
        } else {
            supabase.from("templates").update(patch) { filter { eq("id", t.id) } }
        }
    }
}
