package app.telnorel.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.LocalDate
import java.time.ZoneId

class GymRepository(
    private val supabase: SupabaseClient,
    private val session: SessionRepository,
) {
    // ---- Weight log ----
    suspend fun logWeight(memberId: String, kg: Double) {
        supabase.from("weight_logs").insert(buildJsonObject {
            put("gym_id", getGymId())
            put("member_id", memberId)
            put("weight_kg", kg)
        })
        // The member row mirrors the latest logged weight and is updated only after the log insert
        // returns.
        updateMember(memberId, buildJsonObject { put("weight_kg", kg) })
    }

    // ---- Renewal (RPC) ----
    suspend fun renew(memberId: String, planId: String, amount: Double?): JsonObject {
        val res = supabase.postgrest.rpc("renew_membership", buildJsonObject {
            put("p_member", memberId)
            put("p_plan", planId)
            // A null amount leaves p_amount out entirely rather than sending JSON null.
            if (amount != null) put("p_amount", amount)
        })
        return res.decodeAs()
    }

    // ---- Memberships ----
    suspend fun memberships(memberId: String): List<Membership> =
        supabase.from("memberships").select {
            filter { eq("member_id", memberId) }
            order("end_date", Order.DESCENDING)
        }.decodeList()

    // ---- Check-ins ----
    suspend fun checkIns(memberId: String, from: LocalDate, to: LocalDate): List<CheckIn> =
        supabase.from("check_ins").select {
            filter {
                eq("member_id", memberId)
                gte("in_at", from.toString())
                // The upper bound is the day after `to`, compared exclusively, so check-ins
                // anywhere on `to` are kept. With from equal to to, exactly one full day is
                // returned.
                lt("in_at", to.plusDays(1).toString())
            }
            order("in_at", Order.ASCENDING)
        }.decodeList()

    /** Today's live attendance ("who's in") */
    suspend fun todayAttendance(): List<CheckInWithMember> {
        // Without a loaded gym, the day boundary falls back to a fixed zone.
        val tz = session.currentGym?.timezone ?: "Asia/Kolkata"
        val startOfDay = LocalDate.now()
            .atStartOfDay(ZoneId.of(tz)).toInstant().toString()
        return supabase.from("check_ins")
            .select(Columns.raw("id, member_id, in_at, out_at, method, auto_closed, denied, overridden, members(name, photo_path, code)")) {
                filter {
                    eq("gym_id", getGymId())
                    eq("voided", false)
                    gte("in_at", startOfDay)
                }
                order("in_at", Order.DESCENDING)
                // This caps the list at 500 check-ins, newest first.
                limit(500)
            }.decodeList()
    }
}
