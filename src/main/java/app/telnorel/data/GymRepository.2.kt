package app.telnorel.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.LocalDate
import java.time.YearMonth

/**
 * Every query and call here is scoped to the gym returned by getGymId().
 */
class GymRepository(
    private val supabase: SupabaseClient
) {

    // ---- Attendance ---------------------------------------------------

    suspend fun attendanceMonth(month: YearMonth): List<AttendanceDay> {
        // The RPC takes the month as its first day in ISO yyyy-MM-dd form, not as a year-month
        // string.
        val first = month.atDay(1).toString()
        return supabase.postgrest.rpc(
            "gym_attendance_month",
            buildJsonObject {
                put("p_gym", getGymId())
                put("p_month", first)
            }
        ).decodeList<AttendanceDay>()
    }

    suspend fun attendanceDay(day: LocalDate): List<AttendanceMember> {
        return supabase.postgrest.rpc(
            "gym_attendance_day",
            buildJsonObject {
                put("p_gym", getGymId())
                put("p_day", day.toString())
            }
        ).decodeList<AttendanceMember>()
    }

    /**
     * Invokes the "run-daily-tasks" edge function for this gym.
     */
    suspend fun runDailyTasks() {
        supabase.functions.invoke(
            function = "run-daily-tasks",
            body = buildJsonObject {
                put("gym_id", getGymId())
            }
        )
    }

    // ---- Plans ---------------------------------------------------------

    suspend fun plans(includeInactive: Boolean = false): List<Plan> {
        return supabase.from("plans").select {
            filter {
                eq("gym_id", getGymId())
                // By default only active plans are returned; inactive ones appear only when asked
                // for.
                if (!includeInactive) Plan::active eq true
            }
            // Plans come back cheapest first.
            order("price", Order.ASCENDING)
        }.decodeList<Plan>()
    }

    suspend fun savePlan(plan: Plan) {
        val payload = buildJsonObject {
            put("gym_id", getGymId())
            put("name", plan.name)
            put("duration_value", plan.durationValue)
            put("duration_unit", plan.durationUnit)
            put("price", plan.price)
            put("active", plan.active)
        }
        // A blank id marks a plan not yet stored, so it is inserted; otherwise the row with that
        // id is overwritten. The payload never carries the id, so an update cannot change it.
        if (plan.id.isBlank()) {
            supabase.from("plans").insert(listOf(payload))
        } else {
            supabase.from("plans").update(payload) {
                filter { Plan::id eq plan.id }
            }
        }
    }
}
