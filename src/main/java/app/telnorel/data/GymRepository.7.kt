package app.telnorel.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.from
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.put

/**
 * Gym-scoped CRUD over PostgREST + Edge Function wrappers.
 */
class GymRepository(private val supabase: SupabaseClient) {

    /**
     * Read from TenantHolder on every access, so each call uses the gym selected at that moment.
     * With no gym selected this throws before any request is sent.
     */
    private val gymId: String
        get() = requireNotNull(TenantHolder.gymId) { "No gym selected" }

    // --- Messaging ---

    /** Records a WhatsApp message for a member with status "opened_chat". */
    suspend fun logWhatsApp(memberId: String, template: Template?, body: String) {
        supabase.from("messages").insert(
            buildJsonObject {
                put("gym_id", gymId)
                put("member_id", memberId)
                put("channel", "whatsapp")
                // A blank template id is sent as JSON null rather than as a blank string.
                put("template_id", template?.id?.takeIf { it.isNotBlank() })
                put("kind", template?.kind)
                put("body", body)
                put("status", "opened_chat")
            },
        )
    }

    /** Sends email through the "send-email" edge function; only the given optional fields are included. */
    suspend fun sendEmail(
        mode: String,
        memberIds: List<String>? = null,
        segment: String? = null,
        templateId: String? = null,
        subject: String? = null,
        body: String? = null,
        tvBanner: Boolean = false,
    ): SendResult {
        val res = supabase.functions.invoke(
            "send-email",
            body = buildJsonObject {
                put("gym_id", gymId)
                put("mode", mode)
                // A null list leaves out the key, but an empty list still sends an empty array.
                if (memberIds != null) putJsonArray("member_ids") { memberIds.forEach { add(JsonPrimitive(it)) } }
                if (segment != null) put("segment", segment)
                if (templateId != null) put("template_id", templateId)
                if (subject != null) put("subject", subject)
                if (body != null) put("body", body)
                // Unlike the optional fields above, "kind" is always present. It is explicitly
                // null for any mode other than "broadcast".
                put("kind", if (mode == "broadcast") "broadcast" else null)
                put("tv_banner", tvBanner)
            },
        )
        // Decoding throws if the response body does not match SendResult.
        return appJson.decodeFromString(SendResult.serializer(), res.bodyAsText())
    }

    /** Creates a scanner device via the "scanner-device" edge function and returns its credentials. */
    suspend fun createScannerDevice(label: String): Credentials {
        val res = supabase.functions.invoke(
            "scanner-device",
            body = buildJsonObject {
                put("gym_id", gymId)
                put("action", "create")
                put("label", label)
            },
        )
        return appJson.decodeFromString(Credentials.serializer(), res.bodyAsText())
    }

}
