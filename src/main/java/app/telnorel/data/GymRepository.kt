/*
 * Reads and writes one gym's data through a Supabase client. Plain table reads and updates go
 * through PostgREST queries, multi-step writes go through server RPCs, and email, scanner devices
 * and daily tasks go through edge functions. Photos and logos go through Storage. Most gym-scoped
 * calls read gymId from the SessionRepository each time they run, so the session must hold a gym
 * first. Signed member-photo URLs are cached in a concurrent map that uploadPhoto evicts. The
 * lateinit gym property throws if gymTokens or updateGymContact read it before it holds a value.
 */
package app.telnorel.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.storage.storage
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.hours
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Insert body for a new member row; the SerialName annotations map properties to snake_case
 * columns, and mode defaults to "by_date", which addMember reads to pick a code prefix when code
 * is blank.
 */
@Serializable
data class NewMember(
    val code: String, val name: String, val phone: String? = null,
    @SerialName("trainer_id") val trainerId: String? = null,
    @SerialName("plan_id") val planId: String? = null,
    @SerialName("start_date") val startDate: String? = null,
    val mode: String = "by_date",
)

/**
 * Update body for updateMember(id, MemberPatch); every field is nullable with a null default so a
 * caller sets only what it changes, and SerialName maps each to its column.
 */
@Serializable data class MemberPatch(
    val name: String? = null, val phone: String? = null, val address: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    val dob: String? = null,
    val gender: String? = null,
    @SerialName("alt_phone") val altPhone: String? = null,
    val email: String? = null,
    val goal: String? = null,
    @SerialName("id_proof") val idProof: String? = null,
    @SerialName("trainer_id") val trainerId: String? = null,
    @SerialName("plan_id") val planId: String? = null,
    @SerialName("start_date") val startDate: String? = null,
    val fee: Long? = null,
    val mode: String? = null,
)

/**
 * Update body for updatePlan; all fields default to null.
 */
@Serializable data class PlanPatch(
    val name: String? = null, val days: Int? = null,
    val fee: Long? = null, val active: Boolean? = null,
)

/**
 * Update body for updateTrainer; setTrainerActive builds one with only active set.
 */
@Serializable
data class TrainerPatch(
    val name: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val active: Boolean? = null,
)

/**
 * Column-mapped shape of the editable gyms fields; gstRate is a Double and followUpDays an Int,
 * matching the serialized column types.
 */
@Serializable
data class GymPatch(
    val name: String? = null,
    val tagline: String? = null,
    val address: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val website: String? = null,
    @SerialName("logo_url") val logoUrl: String? = null,
    val gstin: String? = null,
    val cin: String? = null,
    @SerialName("gst_rate") val gstRate: Double? = null,
    @SerialName("fee_is_gst_inclusive") val feeIsGstInclusive: Boolean? = null,
    @SerialName("follow_up_days") val followUpDays: Int? = null,
)

/** One upcoming next-batch actioned when its target batch goes live. */
@Serializable data class PendingNextBatch(
    val id: String,
    @SerialName("member_id") val memberId: String,
    @SerialName("plan_id") val planId: String,
    val name: String = "",
    val code: String = "",
)

/** Outcome of the `switch_trainer` RPC. */
sealed interface SwitchOutcome {
    /** Took effect immediately. */
    data class Assigned(val member: Member) : SwitchOutcome
    /** Queued as the member's pending next-batch. */
    data class Queued(val message: String) : SwitchOutcome
}

/**
 * Both dependencies are held for the repository's lifetime; session supplies the gym id and
 * current gym for every scoped call.
 */
class GymRepository(
    private val supabase: SupabaseClient,
    private val session: SessionRepository,
) {
    /**
     * Key is a storage path in the member-photos bucket; value pairs the signed URL with the
     * epoch-millis time after which photoUrl re-signs it. The concurrent map lets overlapping
     * coroutines read and write entries.
     */
    private val signedUrls = ConcurrentHashMap<String, Pair<String, Long>>()

    /**
     * A getter rather than a stored value, so a gym switch in the session applies to the next call
     * without rebuilding the repository.
     */
    private val gymId get() = session.gymId

    /**
     * Selects the gyms row whose id equals the session gym id and decodes it as a Gym.
     */
    suspend fun gym(): Gym =
        supabase.from("gyms").select { filter { eq("id", gymId) } }.decodeSingle()

    /**
     * Takes a raw JsonObject so only the keys the caller puts are written; uploadLogo uses it to
     * set logo_path.
     */
    suspend fun updateGym(patch: JsonObject) {
        supabase.from("gyms").update(patch) { filter { eq("id", gymId) } }
    }

    /**
     * The server computes the summary for p_gym and the response decodes straight into
     * HomeSummary.
     */
    suspend fun homeSummary(): HomeSummary =
        supabase.postgrest.rpc("gym_home_summary", buildJsonObject { put("p_gym", gymId) }).decodeAs()

    /**
     * Returns the gym's alert rows; alerts hidden through dismissAlert are left to the server to
     * exclude.
     */
    suspend fun alerts(): List<Alert> =
        supabase.postgrest.rpc("gym_alerts", buildJsonObject { put("p_gym", gymId) }).decodeList()

    /** Hides the [kind] alert for [memberId] for the next [days] days. */
    suspend fun dismissAlert(memberId: String, kind: String, days: Long = 3) {
        // Upsert lets a repeated dismissal for the same member and kind overwrite the earlier row
        // instead of adding a second.
        supabase.from("alert_dismissals").upsert(
            buildJsonObject {
                put("gym_id", gymId); put("member_id", memberId); put("kind", kind)
                // until is computed from the device's local date, not the gym timezone; with days
                // = 3 it is today plus three days in yyyy-MM-dd form.
                put("until", LocalDate.now().plusDays(days).toString())
            },
        )
    }

    /**
     * p_days sets the window length; the default asks for 30 days of totals.
     */
    suspend fun dailyTotals(days: Int = 30): List<DailyTotal> =
        supabase.postgrest.rpc(
            "gym_daily_totals",
            buildJsonObject { put("p_gym", gymId); put("p_days", days) },
        ).decodeList()

    /**
     * Non-archived members only, newest joined_on first; unlike the member_overview query below,
     * no gym_id filter is applied here.
     */
    suspend fun members(): List<Member> =
        supabase.from("members")
            .select {
                filter { eq("archived", false) }
                order("joined_on", order = Order.DESCENDING)
            }.decodeList()

    suspend fun pendingNextBatches(): List<PendingNextBatch> =
        supabase.from("pending_next_batches").select().decodeList()

    suspend fun trainers(): List<Trainer> =
        supabase.from("trainers").select().decodeList()

    suspend fun plans(): List<Plan> =
        supabase.from("plans").select().decodeList()

    /**
     * All payments newest paid_on first, with no gym or row-count filter in the query.
     */
    suspend fun payments(): List<PaymentDto> =
        supabase.from("payments")
            .select { order("paid_on", order = Order.DESCENDING) }.decodeList()

    // ---- writes via RPCs ----
    /** Archives (soft-deletes) the member — kept in history, off the active roster. */
    suspend fun archiveMember(memberId: String) {
        // Fire-and-forget RPC; the response is not read, so only a thrown error signals failure.
        supabase.postgrest.rpc("archive_member", buildJsonObject { put("p_id", memberId) })
    }

    /** Restores an archived member back onto the active roster. */
    suspend fun unarchiveMember(memberId: String) {
        // Same shape as archiveMember but calls unarchive_member.
        supabase.postgrest.rpc("unarchive_member", buildJsonObject { put("p_id", memberId) })
    }

    /**
     * Creates a batch:
     *  - an empty code ⇒ "claim the next free passport" via claim_next_batch_slot.
     *  - a passport WITH a purchase ⇒ add_member_with_purchase (roster + first sale + receipt
     *    atomically).
     *  - a passport WITHOUT a purchase ⇒ a bare insert.
     * Duplicate-passport and dup-receipt collisions surface as a thrown error the caller can show.
     */
    suspend fun addMember(
        member: NewMember,
        purchase: AddMemberPurchase? = null,
        pay: AddMemberPayment? = null,
    ) {
        // A code of only whitespace also counts as blank and triggers automatic code assignment.
        val free = member.code.isBlank()
        val code = if (free) {
            // Phone validation errors are swallowed into null, so a malformed phone simply skips
            // the trainer lookup instead of failing the add.
            val e164 = member.phone?.let { runCatching { PhoneUtil.validated(it) }.getOrNull() }
            // Fetches all trainers and takes the designation of the first whose phone equals the
            // validated number; an empty designation is treated as none, and then the name-based
            // designation check decides between "TBT" and null.
            val designation = e164?.let { trainers().firstOrNull { t -> t.phone == it }?.designation }
                ?.takeIf { it.isNotEmpty() } ?: if (designation(member.name) == "TBT") "TBT" else null
            // Prefix choice: designation "TBT" gives "TBT", otherwise mode "by_date" gives "BD"
            // and any other mode gives "BS". For example, mode "by_date" with no matching trainer
            // yields "BD", and nextCode turns it into "BD" plus the RPC's number.
            nextCode(
                if (designation == "TBT") "TBT" else if (member.mode == "by_date") "BD" else "BS",
            )
        } else member.code
        // Both branches below use this copy, so the resolved code is what reaches the server
        // whether or not a purchase is attached.
        val toInsert = member.copy(code = code)

        if (purchase != null) {
            // Sends roster row, sale and receipt in a single RPC so the server can apply them
            // together; a duplicate code or receipt surfaces as the thrown error described above.
            supabase.postgrest.rpc("add_member_with_purchase", buildJsonObject {
                put("p_code", toInsert.code); put("p_name", toInsert.name)
                put("p_phone", toInsert.phone)
                put("p_trainer_id", toInsert.trainerId)
                // With no start date the device's local date today is sent.
                put("p_start_date", toInsert.startDate ?: LocalDate.now().toString())
                // p_batch is an array of objects, one {"slot": s} per entry in batchSlots, in list
                // order; an empty list sends an empty array.
                put("p_plan_id", purchase.planId); put("p_batch", buildJsonArray {
                    purchase.batchSlots.forEach { add(buildJsonObject { put("slot", it) }) }
                })
                // Receipt and amounts come from purchase, not pay; pay only feeds p_info below.
                put("p_receipt_no", purchase.receiptNo)
                put("p_amount", purchase.base); put("p_discount", purchase.discount)
                put("p_gst_amount", purchase.gst); put("p_method", purchase.method)
                put("p_paid_on", purchase.paidOn); put("p_ref_no", purchase.refNo)
                // customTo is sent as-is and may be JSON null when absent.
                put("p_custom_to", purchase.customTo)
                // Captured optional details (p_info).
                put("p_info", buildJsonObject {
                    pay?.gender?.let { put("gender", it) }
                    pay?.dob?.let { put("dob", it) }
                    pay?.firstName?.let { put("first_name", it) }
                    pay?.lastName?.let { put("last_name", it) }
                    pay?.phone2?.let { put("phone2", it) }
                    pay?.email?.let { put("email", it) }
                    pay?.goal?.let { put("goal", it) }
                    pay?.address?.let { put("address", it) }
                    // Translate the readable purpose to the canonical purposes code (+ its label).
                    pay?.purpose?.let { label ->
                        put("purposes", buildJsonArray {
                            // purposes holds pairs whose first is the stored code and second the
                            // label; a match on either adds the code, and no match leaves purposes
                            // as an empty array while intent still carries the label.
                            purposes.find { it.second == label || it.first == label }?.let { add(it.first) }
                        })
                        put("intent", label)
                    }
                })
            })
        } else {
            // Without a purchase, only the members row is written; no sale or receipt is created.
            supabase.from("members").insert(toInsert)
        }
    }

    /**
     * Overload taking a typed patch; the JsonObject overload further down is the one other methods
     * here call.
     */
    suspend fun updateMember(id: String, patch: MemberPatch) =
        supabase.from("members").update(patch) { filter { eq("id", id) } }

    /**
     * Re-enrol a lapsed member on [planId] starting [startDate] and record the renewal's optional
     * sale ([sale]) and equipment-fee settlement ([fee]) in one RPC.
     */
    suspend fun renew(memberId: String, planId: String, startDate: String, sale: ReceiptPrompt?, fee: FeePrompt?) =
        supabase.postgrest.rpc("renew_member", buildJsonObject {
            put("p_id", memberId)
            put("p_plan_id", planId)
            put("p_start_date", startDate)
            // When sale is null, neither p_do_sale nor any sale amount keys are sent.
            sale?.let {
                put("p_do_sale", true)
                put("p_amount", it.base)
                put("p_discount", it.discount)
                put("p_gst_amount", it.gst)
                put("p_method", it.method)
                put("p_paid_on", it.paidOn)
                put("p_ref_no", it.refNo)
            }
            // Likewise the fee keys are sent only when a FeePrompt is given, with p_do_fee fixed
            // to true.
            fee?.let { put("p_do_fee", true); put("p_fee_paid", it.paid) }
        })

    // ---- Plans ----
    suspend fun addPlan(
        name: String, days: Int, fee: Long, category: String = "general",
        program: String = "Strength", enrollFee: Long = 0,
    ) = supabase.from("plans").insert(
        buildJsonObject {
            // No gym_id is put in this payload, unlike savePlan.
            put("name", name); put("days", days); put("fee", fee); put("category", category)
            put("program", program); put("enroll_fee", enrollFee)
        },
    )

    /**
     * Updates only the plan row whose id matches.
     */
    suspend fun updatePlan(id: String, patch: PlanPatch) =
        supabase.from("plans").update(patch) { filter { eq("id", id) } }

    /** Pin a plan to only [batchIds]; null/empty = available in every batch. */
    suspend fun setPlanBatches(planId: String, batchIds: List<String>?) =
        supabase.from("plans").update(
            buildJsonObject {
                // null is sent as JSON null; any non-null list, including an empty one, is sent as
                // a JSON array of its ids.
                when {
                    batchIds == null -> put("batch_ids", JsonNull)
                    else -> put("batch_ids", JsonArray(batchIds.map { JsonPrimitive(it) }))
                }
            },
        ) { filter { eq("id", planId) } }

    // ---- Programs (the session-type catalogue a plan can include / a guest can select) ----
    suspend fun programs(): List<Program> =
        supabase.from("programs")
            .select { order("is_preset", order = Order.DESCENDING); order("name", order = Order.ASCENDING) }
            .decodeList()

    /**
     * The name is trimmed before insert; the icon is stored exactly as given.
     */
    suspend fun addProgram(name: String, icon: String = "★") =
        supabase.from("programs").insert(
            buildJsonObject { put("name", name.trim()); put("icon", icon) },
        )

    /**
     * Deletes by id with no gym filter in the request.
     */
    suspend fun deleteProgram(id: String) = supabase.from("programs").delete { filter { eq("id", id) } }

    /**
     * Moves the member to [trainerId] via `switch_trainer`, which either assigns immediately or
     * queues the new trainer as the member's pending next-batch. Returns the outcome for a toast.
     */
    suspend fun switchTrainer(memberId: String, trainerId: String): SwitchOutcome {
        // The RPC response is inspected by hand because it can mean either an assignment or a
        // queued change.
        val res = supabase.postgrest.rpc("switch_trainer", buildJsonObject {
            put("p_id", memberId); put("p_trainer_id", trainerId)
        })
        // A body that is not valid JSON or not an object leaves obj null, which falls through to
        // the error branch.
        val obj = runCatching {
            appJson.parseToJsonElement(res.data).jsonObject
        }.getOrNull()
        // message is optional and only supplies toast text or the error text.
        val msg = (obj?.get("message") as? JsonPrimitive)?.content
        // "assigned" decodes the same response as a Member, "queued" falls back to a default text,
        // and any other or missing status throws IllegalStateException via error.
        return when ((obj?.get("status") as? JsonPrimitive)?.content) {
            "assigned" -> SwitchOutcome.Assigned(res.decodeAs<Member>())
            "queued" -> SwitchOutcome.Queued(msg ?: "Queued for next batch")
            else -> error(msg ?: "switch failed")
        }
    }

    /** Sets the member's trainer and clears any queued trainer change. */
    suspend fun setMemberTrainer(memberId: String, trainerId: String) {
        // Looks for a current() row whose id equals trainerId and takes its activeMemberId; a
        // failed fetch or no match gives null.
        val next = runCatching { current().firstOrNull { it.id == trainerId }?.activeMemberId }
            .getOrNull()
        // One update sets trainer_id, sets next_batch_trainer_member_id only when a value was
        // found, and always nulls pending_trainer_id.
        supabase.from("members").update({
            set("trainer_id", trainerId)
            next?.let { set("next_batch_trainer_member_id", it) }
            set("pending_trainer_id", null as String?)
        }) { filter { eq("id", memberId) } }
    }

    /** Sets a member's trainer by the member's code. An empty [trainerCode] stores the unassigned
     *  marker `-`; otherwise any queued trainer change is cleared (see [setMemberTrainer]). */
    suspend fun setMemberTrainerByCode(memberCode: String, trainerCode: String) =
        supabase.from("members").update(
            if (trainerCode.isBlank()) buildJsonObject { put("trainer_id", "-") }
            else buildJsonObject {
                // Unlike setMemberTrainer, a failing current() here is not caught and propagates
                // out of the call.
                put("trainer_id", trainerCode)
                // Scans for the first row whose code equals trainerCode; the loop breaks at that
                // row even if its activeMemberId is null, so later rows are never considered.
                for (t in current().orEmpty()) {
                    if (t.code != trainerCode) continue
                    t.activeMemberId?.let { put("next_batch_trainer_member_id", it) }
                    break
                }
                // The blank-code branch above stores "-" and leaves pending_trainer_id as it was;
                // only this branch clears it.
                put("pending_trainer_id", JsonNull)
            },
        ) { filter { eq("code", memberCode) } }

    // ---- Trainers ----

    suspend fun addTrainer(name: String, phone: String, email: String? = null) =
        supabase.from("trainers").insert(Trainer(name = name, phone = phone, email = email))

    /**
     * Patch fields left null are not meant to change the trainer row.
     */
    suspend fun updateTrainer(id: String, patch: TrainerPatch) =
        supabase.from("trainers").update(patch) { filter { eq("id", id) } }

    /**
     * Shortcut that writes only the active flag.
     */
    suspend fun setTrainerActive(id: String, active: Boolean) =
        supabase.from("trainers").update(TrainerPatch(active = active)) { filter { eq("id", id) } }

    /**
     * Deletes by id with no gym filter in the request.
     */
    suspend fun deleteTrainer(id: String) = supabase.from("trainers").delete { filter { eq("id", id) } }

    // ---- tiny helpers ----
    suspend fun current(): List<CurrentMember> =
        supabase.from("members").select().decodeList()

    /** Next free `{prefix}{n}` code for the gym via `claim_next_batch_slot`. */
    private suspend fun nextCode(prefix: String): String {
        // Each call runs the RPC again, so calling nextCode twice asks the server for two numbers.
        val n = supabase.postgrest.rpc(
            "claim_next_batch_slot",
            buildJsonObject { put("p_kind", prefix) },
        ).decodeAs<Int>()
        // The number is appended with no padding: prefix "BS" and 42 give "BS42".
        return "$prefix$n"
    }

    /**
     * Adds a member and its seed payment atomically on the server via `add_member_with_payment`,
     * so a failed receipt never strands an orphan member.
     */
    suspend fun addMemberWithPayment(member: NewMember, pay: AddMemberPayment) {
        // Unlike addMember, member.code is sent exactly as given; a blank code is not replaced
        // through nextCode.
        supabase.postgrest.rpc("add_member_with_payment", buildJsonObject {
            put("p_code", member.code)
            put("p_name", member.name)
            put("p_phone", member.phone)
            put("p_trainer_id", member.trainerId)
            // A missing start date defaults to the device's local date today.
            put("p_start_date", member.startDate ?: LocalDate.now().toString())
            put("p_plan_id", pay.planId)
            put("p_receipt_no", pay.receiptNo)
            put("p_amount", pay.amount)
            put("p_gst_amount", pay.gstAmount)
            put("p_method", pay.method)
            put("p_paid_on", pay.paidOn)
            put("p_ref_no", pay.refNo)
            // Expected ledger rows, sent only when present.
            if (pay.expectedRecords.isNotEmpty()) {
                // Each expected record always carries kind; amount and text are added only when
                // non-null.
                putJsonArray("p_expected") {
                    for (r in pay.expectedRecords) add(buildJsonObject {
                        put("kind", r.kind)
                        r.amount?.let { put("amount", it) }
                        r.text?.let { put("text", it) }
                    })
                }
            }
        })
    }

    // ---- Attendance ---------------------------------------------------

    suspend fun attendanceMonth(month: YearMonth): List<AttendanceDay> {
        // The first day of the month in yyyy-MM-dd form identifies the month to the RPC.
        val first = month.atDay(1).toString()
        return supabase.postgrest.rpc(
            "gym_attendance_month",
            buildJsonObject {
                put("p_gym", gymId)
                put("p_month", first)
            }
        ).decodeList<AttendanceDay>()
    }

    /**
     * The day is sent as an ISO date string together with the gym id.
     */
    suspend fun attendanceDay(day: LocalDate): List<AttendanceMember> {
        return supabase.postgrest.rpc(
            "gym_attendance_day",
            buildJsonObject {
                put("p_gym", gymId)
                put("p_day", day.toString())
            }
        ).decodeList<AttendanceMember>()
    }

    /**
     * Invokes the "run-daily-tasks" edge function for this gym.
     */
    suspend fun runDailyTasks() {
        // Only gym_id is sent; the response is not read, so only a thrown error signals failure.
        supabase.functions.invoke(
            function = "run-daily-tasks",
            body = buildJsonObject {
                put("gym_id", gymId)
            }
        )
    }

    // ---- Plans ---------------------------------------------------------

    suspend fun plans(includeInactive: Boolean = false): List<Plan> {
        // A call with no arguments resolves to the parameterless plans() above, since Kotlin
        // prefers the overload that needs no default values; pass includeInactive to reach this
        // one.
        return supabase.from("plans").select {
            filter {
                eq("gym_id", gymId)
                // Without includeInactive only rows with active = true are returned.
                if (!includeInactive) Plan::active eq true
            }
            // Cheapest plans first.
            order("price", Order.ASCENDING)
        }.decodeList<Plan>()
    }

    /**
     * The same payload serves insert and update, so gym_id is rewritten on every update too.
     */
    suspend fun savePlan(plan: Plan) {
        val payload = buildJsonObject {
            put("gym_id", gymId)
            put("name", plan.name)
            put("duration_value", plan.durationValue)
            put("duration_unit", plan.durationUnit)
            put("price", plan.price)
            put("active", plan.active)
        }
        // A blank id marks an unsaved plan and inserts it as a one-row list; any other id updates
        // the matching row.
        if (plan.id.isBlank()) {
            supabase.from("plans").insert(listOf(payload))
        } else {
            supabase.from("plans").update(payload) {
                filter { Plan::id eq plan.id }
            }
        }
    }

    // ── Members ──────────────────────────────────────────
    suspend fun members(filter: MemberFilter, query: String, inactiveDays: Int): List<MemberOverview> =
        supabase.from("member_overview")
            .select {
                // Inside this builder, filter in the when refers to the MemberFilter parameter,
                // not the builder.
                filter {
                    eq("gym_id", gymId)
                    when (filter) {
                        // All hides only rows whose status is "inactive", regardless of
                        // membership_state.
                        MemberFilter.All -> neq("status", "inactive")
                        MemberFilter.Active -> isIn("membership_state", listOf("active", "expiring"))
                        MemberFilter.Expiring -> eq("membership_state", "expiring")
                        MemberFilter.Expired -> eq("membership_state", "expired")
                        // Inactive means a live or expiring membership with at least inactiveDays
                        // days since the last visit; for example inactiveDays = 14 keeps rows
                        // whose days_since_visit is 14 or more.
                        MemberFilter.Inactive -> {
                            isIn("membership_state", listOf("active", "expiring"))
                            gte("days_since_visit", inactiveDays)
                        }
                        MemberFilter.Inside -> eq("inside_now", true)
                    }
                    // A blank or whitespace-only query adds no text filter.
                    query.trim().takeIf { it.isNotEmpty() }?.let { q ->
                        // Numeric-only (≥3 digits) → phone or code (the 4-digit ID) search;
                        // otherwise name/code.
                        val digits = q.filter { it.isDigit() }
                        // The digits path applies only when every character is a digit and there
                        // are at least three: "98765" searches phone or code, "98" searches name
                        // or code, and "+91 98" has spaces and a plus, so it also searches name or
                        // code.
                        if (digits.length >= 3 && digits.length == q.length) {
                            or {
                                ilike("phone", "%$digits%")
                                ilike("code", "%$digits%")
                            }
                        } else {
                            // ilike is case-insensitive, and % or _ typed in the query act as
                            // wildcards in the pattern.
                            or {
                                ilike("name", "%$q%")
                                ilike("code", "%$q%")
                            }
                        }
                    }
                }
                order("name", Order.ASCENDING)
                // At most 500 rows come back, ordered by name.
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
            // Email is always sent; the nullable arguments below add their keys only when
            // non-null.
            put("p_gym", gymId)
            put("p_name", name)
            put("p_phone", phone)
            put("p_email", email)
            put("p_plan", planId)
            // Dates go as ISO strings, numbers as JSON numbers.
            start?.let { put("p_start", it.toString()) }
            amount?.let { put("p_amount", it) }
            gender?.let { put("p_gender", it) }
            dob?.let { put("p_dob", it.toString()) }
            weight?.let { put("p_weight", it) }
            notes?.let { put("p_notes", it) }
        }).decodeAs()

    // ---- Weight log ----
    suspend fun logWeight(memberId: String, kg: Double) {
        // The log row is inserted first; the member's weight_kg is then set to the same value
        // through the JsonObject overload of updateMember, as a separate request.
        supabase.from("weight_logs").insert(buildJsonObject {
            put("gym_id", gymId)
            put("member_id", memberId)
            put("weight_kg", kg)
        })
        updateMember(memberId, buildJsonObject { put("weight_kg", kg) })
    }

    // ---- Renewal (RPC) ----
    suspend fun renew(memberId: String, planId: String, amount: Double?): JsonObject {
        // This overload calls renew_membership and differs from the renew_member version by its
        // parameter list; p_amount is omitted when amount is null.
        val res = supabase.postgrest.rpc("renew_membership", buildJsonObject {
            put("p_member", memberId)
            put("p_plan", planId)
            if (amount != null) put("p_amount", amount)
        })
        // The response is returned undecoded as a raw JsonObject for the caller to read.
        return res.decodeAs()
    }

    // ---- Memberships ----
    suspend fun memberships(memberId: String): List<Membership> =
        supabase.from("memberships").select {
            filter { eq("member_id", memberId) }
            // Latest-ending membership first.
            order("end_date", Order.DESCENDING)
        }.decodeList()

    // ---- Check-ins ----
    suspend fun checkIns(memberId: String, from: LocalDate, to: LocalDate): List<CheckIn> =
        supabase.from("check_ins").select {
            filter {
                eq("member_id", memberId)
                // Both bounds go in one and(…): the client sends only the first filter of a
                // column, so a second in_at filter of its own would be dropped.
                and {
                    gte("in_at", from.toString())
                    // The exclusive bound is the day after to, so the range covers all of to; with
                    // from equal to to it spans exactly that one day.
                    lt("in_at", to.plusDays(1).toString())
                }
            }
            order("in_at", Order.ASCENDING)
        }.decodeList()

    /** Today's live attendance ("who's in") */
    suspend fun todayAttendance(): List<CheckInWithMember> {
        // Falls back to the literal zone "Asia/Kolkata" when there is no current gym or it has no
        // timezone.
        val tz = session.currentGym?.timezone ?: "Asia/Kolkata"
        // The calendar date comes from the device's default zone, while its midnight is taken in
        // the gym zone and turned into an ISO instant.
        val startOfDay = LocalDate.now()
            .atStartOfDay(ZoneId.of(tz)).toInstant().toString()
        return supabase.from("check_ins")
            .select(Columns.raw("id, member_id, in_at, out_at, method, auto_closed, denied, overridden, members(name, photo_path, code)")) {
                filter {
                    eq("gym_id", gymId)
                    // Voided check-ins are left out; denied and overridden ones are still
                    // returned.
                    eq("voided", false)
                    gte("in_at", startOfDay)
                }
                order("in_at", Order.DESCENDING)
                // Newest check-in first, capped at 500 rows.
                limit(500)
            }.decodeList()
    }

    suspend fun messages(memberId: String): List<Message> =
        supabase.from("messages").select(Columns.ALL) {
            filter { eq("member_id", memberId) }
            // Only the 100 most recent messages for the member are returned.
            order("sent_at", Order.DESCENDING); limit(100)
        }.decodeList<Message>()

    /** Latest sent email (of [kind]) per member, for [memberIds], sent at or
        after [sinceIso]. */
    suspend fun recentlyEmailed(kind: String, sinceIso: String, memberIds: List<String>): Map<String, String> {
        // Returns early so no request goes out with an empty member list.
        if (memberIds.isEmpty()) return emptyMap()
        val sent = supabase.from("messages")
            .select(Columns.list("member_id", "sent_at")) {
                filter {
                    eq("gym_id", gymId); eq("channel", "email")
                    // Only rows with status "sent" on the email channel and of the given kind
                    // count.
                    eq("kind", kind); eq("status", "sent"); gte("sent_at", sinceIso); isIn("member_id", memberIds)
                }
                order("sent_at", Order.DESCENDING)
            }.decodeList<SentStamp>()
        // Results are newest-first, so the first seen per member is the latest.
        return sent.groupBy { it.memberId }.mapValues { (_, v) -> v.first().sentAt }
    }

    /**
     * The default purpose "q" is sent when none is given; the RPC's string result is returned
     * as-is.
     */
    suspend fun issuePass(memberId: String, purpose: String = "q"): String =
        supabase.postgrest.rpc("issue_pass", buildJsonObject {
            put("p_member", memberId); put("p_purpose", purpose)
        }).decodeAs<String>()

    suspend fun reissuePass(memberId: String): String =
        supabase.postgrest.rpc("reissue_pass", buildJsonObject { put("p_member", memberId) }).decodeAs<String>()

    /**
     * Manual check-ins reuse scan_check_in with method "manual", so the same server result type
     * comes back.
     */
    suspend fun manualCheckIn(memberId: String): ScanResult =
        supabase.postgrest.rpc("scan_check_in", buildJsonObject {
            put("p_member", memberId); put("p_method", "manual")
        }).decodeAs<ScanResult>()

    /**
     * Only the check-in id is sent; the response is not read.
     */
    suspend fun voidCheckIn(id: String) {
        supabase.postgrest.rpc("void_check_in", buildJsonObject { put("p_check_in", id) })
    }

    suspend fun overrideCheckIn(id: String) {
        supabase.postgrest.rpc("override_check_in", buildJsonObject { put("p_check_in", id) })
    }

    // ── Gym ──
    lateinit var gym: Gym
        /**
         * The private setter means only this class can assign gym.
         */
        private set

    /** Template tokens substitute as `{{gym_name}}` etc. */
    val gymTokens: Map<String, String>
        get() = mapOf(
            "gym_name" to gym.name,
            "gym_city" to gym.city,
            "classes_url" to gym.classesUrl,
        )

    /**
     * The server update runs first; the local copy changes only if it returns without throwing.
     */
    suspend fun updateGymContact(email: String, phone: String, website: String) {
        supabase.from("gyms").update(
            buildJsonObject {
                put("contact_email", email)
                put("contact_phone", phone)
                put("website", website)
            }
        ) { filter { eq("id", gymId) } }
        // Reading gym here throws if it was never assigned, as for any lateinit property.
        gym = gym.copy(contactEmail = email, contactPhone = phone, website = website)
    }

    // ── Members ──
    suspend fun updateMember(id: String, patch: JsonObject) {
        // Writes exactly the keys in patch; logWeight and uploadPhoto use this overload.
        supabase.from("members").update(patch) { filter { eq("id", id) } }
    }

    suspend fun uploadPhoto(memberId: String, jpeg: ByteArray): String {
        // One fixed path per member, so gym "g1" and member "m9" always give "g1/m9.jpg".
        val path = "${this.gymId}/$memberId.jpg"
        supabase.storage.from("member-photos").upload(path, jpeg) {
            // upsert replaces the previous photo at the same path instead of failing.
            upsert = true
            contentType = ContentType.Image.JPEG
        }
        updateMember(memberId, buildJsonObject { put("photo_path", path) })
        // Evicting the cached URL makes the next photoUrl call sign the path again.
        signedUrls.remove(path)
        return path
    }

    /** member-photos is a private bucket: short-lived signed URLs, cached
     *  slightly less than their 1h lifetime, and never remembered as absent. */
    suspend fun photoUrl(path: String?): String? {
        // Null or blank paths return null without a storage call.
        if (path.isNullOrBlank()) return null
        val now = System.currentTimeMillis()
        // A cached URL is reused only while its stored expiry is still ahead of now.
        signedUrls[path]?.let { (url, expires) -> if (expires > now) return url }
        // A signing failure returns null and caches nothing. Each URL is signed for one hour and
        // cached for 50 minutes (3,000,000 ms); one signed at time t is reused until t plus 50
        // minutes and then re-signed.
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
                // The explicit this@GymRepository qualifier pins gymId to the repository's
                // property inside the filter builder.
                eq("gym_id", this@GymRepository.gymId)
                // With no channel, templates of every channel are returned.
                channel?.let { eq("channel", it) }
            }
            order("name", Order.ASCENDING)
        }.decodeList()

    suspend fun saveTemplate(template: Template) {
        val patch = buildJsonObject {
            put("gym_id", this@GymRepository.gymId)
            put("channel", template.channel)
            put("kind", template.kind)
            put("name", template.name)
            put("subject", template.subject)
            put("body", template.body)
            put("marketing", template.marketing)
        }
        // A blank id inserts a new template; otherwise the row with that id is updated.
        if (template.id.isBlank()) {
            supabase.from("templates").insert(listOf(patch))
        } else {
            supabase.from("templates").update(patch) { filter { eq("id", template.id) } }
        }
    }

    // --- Messaging ---

    /** Records a WhatsApp message for a member with status "opened_chat". */
    suspend fun logWhatsApp(memberId: String, template: Template?, body: String) {
        // Only records that a chat was opened; no message is sent from here.
        supabase.from("messages").insert(
            buildJsonObject {
                put("gym_id", gymId)
                put("member_id", memberId)
                put("channel", "whatsapp")
                // template_id is JSON null when there is no template or its id is blank.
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
                if (memberIds != null) putJsonArray("member_ids") { memberIds.forEach { add(JsonPrimitive(it)) } }
                if (segment != null) put("segment", segment)
                if (templateId != null) put("template_id", templateId)
                if (subject != null) put("subject", subject)
                if (body != null) put("body", body)
                // kind is always sent: "broadcast" for broadcast mode and JSON null for every
                // other mode.
                put("kind", if (mode == "broadcast") "broadcast" else null)
                put("tv_banner", tvBanner)
            },
        )
        // The response text is decoded with appJson; a body that does not match SendResult throws
        // during decoding.
        return appJson.decodeFromString(SendResult.serializer(), res.bodyAsText())
    }

    /** Creates a scanner device via the "scanner-device" edge function and returns its credentials. */
    suspend fun createScannerDevice(label: String): Credentials {
        // Uses the same edge function as revokeScanners, told apart by action "create".
        val res = supabase.functions.invoke(
            "scanner-device",
            body = buildJsonObject {
                put("gym_id", gymId)
                put("action", "create")
                put("label", label)
            },
        )
        // The returned Credentials come from the function's response body text.
        return appJson.decodeFromString(Credentials.serializer(), res.bodyAsText())
    }

    /**
     * Takes the first config row for the gym; first() throws when there is none.
     */
    suspend fun scoreConfig(): ScoreConfig =
        supabase.from("score_config").select { filter { eq("gym_id", gymId) } }.decodeList<ScoreConfig>().first()

    suspend fun updateScoreConfig(weeklyTarget: Int, restDays: Int) {
        // Updates the gym's existing config row; it does not insert one.
        supabase.from("score_config").update(
            buildJsonObject { put("weekly_target", weeklyTarget); put("rest_days_allowed", restDays) },
        ) {
            filter { eq("gym_id", gymId) }
        }
    }

    /**
     * Same first-row read as scoreConfig, throwing when the gym has no row.
     */
    suspend fun tvSettings(): TvSettings =
        supabase.from("tv_settings").select { filter { eq("gym_id", gymId) } }.decodeList<TvSettings>().first()

    suspend fun saveTvSettings(
        playlist: List<String>, rotateSeconds: Int, tickerEnabled: Boolean, tickerText: String?, showPhotos: Boolean,
    ) {
        supabase.from("tv_settings").update(
            buildJsonObject {
                put("playlist", JsonArray(playlist.map { JsonPrimitive(it) }))
                // The first playlist entry doubles as the active template.
                put("template", playlist.firstOrNull() ?: "arena")
                put("rotate_seconds", rotateSeconds); put("ticker_enabled", tickerEnabled)
                // showPhotos is stored in the show_avatars column; ticker_text may be null.
                put("ticker_text", tickerText); put("show_avatars", showPhotos)
            },
        ) { filter { eq("gym_id", gymId) } }
    }

    suspend fun revokeScanners() {
        // Sends action "revoke" with empty extra headers; the response is not read.
        supabase.functions.invoke(
            "scanner-device",
            body = buildJsonObject { put("gym_id", gymId); put("action", "revoke") },
            headers = Headers.Empty,
        )
    }

    suspend fun clearTvBanner() {
        supabase.from("tv_settings").update(buildJsonObject {
            // Nulling both banner columns clears the banner text and its end time.
            put("banner_text", null as String?)
            put("banner_until", null as String?)
        }) {
            filter { eq("gym_id", gymId) }
        }
    }

    // Generates a new TV key for this gym on the server and returns it.
    suspend fun rotateTvKey(): String =
        supabase.postgrest.rpc("rotate_tv_key", buildJsonObject {
            // The new key is the RPC's string result.
            put("p_gym", gymId)
        }).decodeAs<String>()

    // Uploads the logo under a new timestamped path, stores that path on the gym and returns it.
    suspend fun uploadLogo(png: ByteArray): String {
        // A millisecond timestamp makes every upload a new file name, so earlier logo files stay
        // in storage.
        val path = "${gymId}/logo-${System.currentTimeMillis()}.png"
        supabase.storage.from("gym-assets").upload(path, png) {
            // upsert is off, so an existing file at the same path makes the upload fail.
            upsert = false
            contentType = ContentType.Image.PNG
        }
        // logo_path is written through updateGym after the upload succeeds.
        updateGym(buildJsonObject { put("logo_path", path) })
        return path
    }

    /**
     * Not suspending; a blank or null path returns null, otherwise the public URL for the path in
     * gym-assets.
     */
    fun logoUrl(path: String?): String? =
        path?.takeIf { it.isNotBlank() }?.let { supabase.storage.from("gym-assets").publicUrl(it) }

    suspend fun recordFaceConsent(memberId: String, accept: Boolean, signedName: String?) {
        // p_signed_name is sent as JSON null when no name is given.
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
            // Outer array has one entry per vector and each inner array one number per float; two
            // 128-float vectors give two arrays of 128 numbers.
            put("p_vectors", JsonArray(vectors.map { vector -> JsonArray(vector.map { JsonPrimitive(it) }) }))
            put("p_model", model)
        }).decodeAs<Int>()
}
