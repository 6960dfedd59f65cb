package app.telnorel.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Data access for members' messages, passes and check-ins, through Supabase tables and RPCs.
 */
class GymRepository(
    private val supabase: SupabaseClient,
    private val sessionStore: SessionStore,
) {

    suspend fun messages(memberId: String): List<Message> =
        supabase.from("messages").select(Columns.ALL) {
            filter { eq("member_id", memberId) }
            // Newest first and capped at 100, so older messages are never returned.
            order("sent_at", Order.DESCENDING); limit(100)
        }.decodeList<Message>()

    /** Latest sent email (of [kind]) per member, for [memberIds], sent at or
        after [sinceIso]. */
    suspend fun recentlyEmailed(kind: String, sinceIso: String, memberIds: List<String>): Map<String, String> {
        // Skips the query when no members are given, so an empty isIn filter is never sent and the
        // result is an empty map.
        if (memberIds.isEmpty()) return emptyMap()
        val sent = supabase.from("messages")
            .select(Columns.list("member_id", "sent_at")) {
                filter {
                    eq("gym_id", gymId); eq("channel", "email")
                    eq("kind", kind); eq("status", "sent"); gte("sent_at", sinceIso); isIn("member_id", memberIds)
                }
                // The first() pick below relies on this order; without it the stamp kept per
                // member is arbitrary.
                order("sent_at", Order.DESCENDING)
            }.decodeList<SentStamp>()
        // Results are newest-first, so the first seen per member is the latest.
        return sent.groupBy { it.memberId }.mapValues { (_, v) -> v.first().sentAt }
    }

    suspend fun issuePass(memberId: String, purpose: String = "q"): String =
        supabase.postgrest.rpc("issue_pass", buildJsonObject {
            put("p_member", memberId); put("p_purpose", purpose)
        }).decodeAs<String>()

    suspend fun reissuePass(memberId: String): String =
        supabase.postgrest.rpc("reissue_pass", buildJsonObject { put("p_member", memberId) }).decodeAs<String>()

    suspend fun manualCheckIn(memberId: String): ScanResult =
        supabase.postgrest.rpc("scan_check_in", buildJsonObject {
            put("p_member", memberId); put("p_method", "manual")
        }).decodeAs<ScanResult>()

    /**
     * The RPC response is not read; nothing is returned to the caller.
     */
    suspend fun voidCheckIn(id: String) {
        supabase.postgrest.rpc("void_check_in", buildJsonObject { put("p_check_in", id) })
    }

    suspend fun overrideCheckIn(id: String) {
        supabase.postgrest.rpc("override_check_in", buildJsonObject { put("p_check_in", id) })
    }

}
