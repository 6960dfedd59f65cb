package app.telnorel.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.LocalDate

class GymRepository {

    private val supabase: SupabaseClient = SupabaseProvider.client

    // ── Members ──────────────────────────────────────────
    suspend fun members(filter: MemberFilter, query: String, inactiveDays: Int): List<MemberOverview> =
        supabase.from("member_overview")
            .select {
                filter {
                    eq("gym_id", getGymId())
                    when (filter) {
                        // All drops members whose status is "inactive", which is a separate column
                        // from membership_state.
                        MemberFilter.All -> neq("status", "inactive")
                        MemberFilter.Active -> isIn("membership_state", listOf("active", "expiring"))
                        MemberFilter.Expiring -> eq("membership_state", "expiring")
                        MemberFilter.Expired -> eq("membership_state", "expired")
                        MemberFilter.Inactive -> {
                            isIn("membership_state", listOf("active", "expiring"))
                            // Inactive means a current (active or expiring) membership with no
                            // visit for at least inactiveDays days.
                            gte("days_since_visit", inactiveDays)
                        }
                        MemberFilter.Inside -> eq("inside_now", true)
                    }
                    query.trim().takeIf { it.isNotEmpty() }?.let { q ->
                        // Numeric-only (≥3 digits) → phone search; otherwise name/code.
                        val digits = q.filter { it.isDigit() }
                        // Any non-digit, such as a space or dash, falls through to name/code
                        // search, so "555 12" is matched against name and code rather than phone.
                        if (digits.length >= 3 && digits.length == q.length) {
                            ilike("phone", "%$digits%")
                        } else {
                            or {
                                ilike("name", "%$q%")
                                ilike("code", "%$q%")
                            }
                        }
                    }
                }
                order("name", Order.ASCENDING)
                // Results are capped at 500 rows in name order.
                limit(500)
            }
            .decodeList()

    /**
     * first() throws NoSuchElementException when no row has this id.
     */
    suspend fun member(id: String): MemberOverview =
        supabase.from("member_overview")
            .select { filter { eq("id", id) } }
            .decodeList<MemberOverview>()
            .first()

    // ── Member create (with first membership) — RPC ──────
    suspend fun createMember(
        name: String, phone: String, email: String, planId: String,
        start: LocalDate?, amount: Double?,
        gender: String?, dob: LocalDate?, weight: Double?, notes: String?,
    ): CreatedMember =
        supabase.postgrest.rpc("create_member", buildJsonObject {
            put("p_gym", getGymId())
            put("p_name", name)
            put("p_phone", phone)
            put("p_email", email)
            put("p_plan", planId)
            // Null arguments are left out of the payload rather than sent as JSON null; dates go
            // as ISO yyyy-MM-dd text.
            start?.let { put("p_start", it.toString()) }
            amount?.let { put("p_amount", it) }
            gender?.let { put("p_gender", it) }
            dob?.let { put("p_dob", it.toString()) }
            weight?.let { put("p_weight", it) }
            notes?.let { put("p_notes", it) }
        }).decodeAs()

    suspend fun updateMember(id: String, patch: JsonObject) {
        supabase.from("members").update(patch) { filter { eq("id", id) } }
    }
}
