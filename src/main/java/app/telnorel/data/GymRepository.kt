package app.telnorel.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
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
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap

@Serializable
data class NewMember(
    val code: String, val name: String, val phone: String? = null,
    @SerialName("trainer_id") val trainerId: String? = null,
    @SerialName("plan_id") val planId: String? = null,
    @SerialName("start_date") val startDate: String? = null,
    val mode: String = "by_date",
)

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

@Serializable data class PlanPatch(
    val name: String? = null, val days: Int? = null,
    val fee: Long? = null, val active: Boolean? = null,
)

@Serializable
data class TrainerPatch(
    val name: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val active: Boolean? = null,
)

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

class GymRepository(
    private val supabase: SupabaseClient,
    private val session: SessionRepository,
) {
    private val signedUrls = ConcurrentHashMap<String, Pair<String, Long>>()

    /**
     * Read on every call, so a session change applies to the next query.
     */
    private val gymId get() = session.gymId

    suspend fun gym(): Gym =
        supabase.from("gyms").select { filter { eq("id", gymId) } }.decodeSingle()

    /**
     * Only keys present in the patch are written.
     */
    suspend fun updateGym(patch: JsonObject) {
        supabase.from("gyms").update(patch) { filter { eq("id", gymId) } }
    }

    suspend fun homeSummary(): HomeSummary =
        supabase.postgrest.rpc("gym_home_summary", buildJsonObject { put("p_gym", gymId) }).decodeAs()

    suspend fun alerts(): List<Alert> =
        supabase.postgrest.rpc("gym_alerts", buildJsonObject { put("p_gym", gymId) }).decodeList()

    /** Hides the [kind] alert for [memberId] for the next [days] days. */
    suspend fun dismissAlert(memberId: String, kind: String, days: Long = 3) {
        // This is an upsert, so dismissing the same alert again rewrites its row rather than
        // failing.
        supabase.from("alert_dismissals").upsert(
            buildJsonObject {
                put("gym_id", gymId); put("member_id", memberId); put("kind", kind)
                // Expiry is computed from the device's local date, e.g. days = 3 on the 10th gives
                // the 13th.
                put("until", LocalDate.now().plusDays(days).toString())
            },
        )
    }

    suspend fun dailyTotals(days: Int = 30): List<DailyTotal> =
        supabase.postgrest.rpc(
            "gym_daily_totals",
            buildJsonObject { put("p_gym", gymId); put("p_days", days) },
        ).decodeList()

    suspend fun members(): List<Member> =
        supabase.from("members")
            .select {
                // Archived members are excluded, and the newest joiners come first.
                filter { eq("archived", false) }
                order("joined_on", order = Order.DESCENDING)
            }.decodeList()

    suspend fun pendingNextBatches(): List<PendingNextBatch> =
        supabase.from("pending_next_batches").select().decodeList()

    suspend fun trainers(): List<Trainer> =
        supabase.from("trainers").select().decodeList()

    suspend fun plans(): List<Plan> =
        supabase.from("plans").select().decodeList()

    suspend fun payments(): List<PaymentDto> =
        supabase.from("payments")
            .select { order("paid_on", order = Order.DESCENDING) }.decodeList()

    // ---- writes via RPCs ----
    /** Archives (soft-deletes) the member — kept in history, off the active roster. */
    suspend fun archiveMember(memberId: String) {
        supabase.postgrest.rpc("archive_member", buildJsonObject { put("p_id", memberId) })
    }

    /** Restores an archived member back onto the active roster. */
    suspend fun unarchiveMember(memberId: String) {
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
        // isBlank treats a whitespace-only code as empty too.
        val free = member.code.isBlank()
        val code = if (free) {
            val e164 = member.phone?.let { runCatching { PhoneUtil.validated(it) }.getOrNull() }
            // The member's phone is normalised to E.164 first so it can match a trainer's stored
            // phone. An invalid phone becomes null rather than failing, so the code is still
            // claimed. An empty trainer designation falls through to the name-based check.
            val designation = e164?.let { trainers().firstOrNull { t -> t.phone == it }?.designation }
                ?.takeIf { it.isNotEmpty() } ?: if (designation(member.name) == "TBT") "TBT" else null
            // The prefix is "TBT" for that designation, otherwise "BD" for by_date mode and "BS"
            // for any other mode. A slot is claimed only when the given code is blank; an explicit
            // code is used unchanged.
            nextCode(
                if (designation == "TBT") "TBT" else if (member.mode == "by_date") "BD" else "BS",
            )
        } else member.code
        val toInsert = member.copy(code = code)

        // With a purchase, member, sale and receipt go through one RPC. Without one, a plain
        // insert is done and no payment is recorded.
        if (purchase != null) {
            supabase.postgrest.rpc("add_member_with_purchase", buildJsonObject {
                put("p_code", toInsert.code); put("p_name", toInsert.name)
                put("p_phone", toInsert.phone)
                put("p_trainer_id", toInsert.trainerId)
                // A missing start date defaults to the device's local date as ISO yyyy-MM-dd. The
                // plan comes from the purchase, not from member.planId.
                put("p_start_date", toInsert.startDate ?: LocalDate.now().toString())
                put("p_plan_id", purchase.planId); put("p_batch", buildJsonArray {
                    purchase.batchSlots.forEach { add(buildJsonObject { put("slot", it) }) }
                })
                put("p_receipt_no", purchase.receiptNo)
                put("p_amount", purchase.base); put("p_discount", purchase.discount)
                put("p_gst_amount", purchase.gst); put("p_method", purchase.method)
                put("p_paid_on", purchase.paidOn); put("p_ref_no", purchase.refNo)
                put("p_custom_to", purchase.customTo)
                // Captured optional details (p_info).
                put("p_info", buildJsonObject {
                    // Only non-null details are sent. With no pay, p_info is an empty object.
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
                            // The label may be given either as the readable text (second) or as
                            // the code (first). If nothing matches, purposes is an empty array,
                            // but intent still carries the label.
                            purposes.find { it.second == label || it.first == label }?.let { add(it.first) }
                        })
                        put("intent", label)
                    }
                })
            })
        } else {
            supabase.from("members").insert(toInsert)
        }
    }

    suspend fun updateMember(id: String, patch: MemberPatch) =
        supabase.from("members").update(patch) { filter { eq("id", id) } }

    /**
     * Re-enrol a lapsed member on [planId] starting [startDate] and record the renewal's optional
     * sale ([p]) and equipment-fee settlement ([eq]) in one RPC.
     */
    suspend fun renew(memberId: String, planId: String, startDate: String, p: ReceiptPrompt?, eq: FeePrompt?) =
        supabase.postgrest.rpc("renew_member", buildJsonObject {
            put("p_id", memberId)
            put("p_plan_id", planId)
            put("p_start_date", startDate)
            p?.let {
                // The sale and fee flags are sent only when their prompt is present; otherwise
                // those keys are absent from the call.
                put("p_do_sale", true)
                put("p_amount", it.base)
                put("p_discount", it.discount)
                put("p_gst_amount", it.gst)
                put("p_method", it.method)
                put("p_paid_on", it.paidOn)
                put("p_ref_no", it.refNo)
            }
            eq?.let { put("p_do_fee", true); put("p_fee_paid", it.paid) }
        })

    // ---- Plans ----
    suspend fun addPlan(
        name: String, days: Int, fee: Long, category: String = "general",
        program: String = "Strength", enrollFee: Long = 0,
    ) = supabase.from("plans").insert(
        buildJsonObject {
            put("name", name); put("days", days); put("fee", fee); put("category", category)
            put("program", program); put("enroll_fee", enrollFee)
        },
    )

    suspend fun updatePlan(id: String, patch: PlanPatch) =
        supabase.from("plans").update(patch) { filter { eq("id", id) } }

    /** Pin a plan to only [batchIds]; null/empty = available in every batch. */
    suspend fun setPlanBatches(planId: String, batchIds: List<String>?) =
        supabase.from("plans").update(
            buildJsonObject {
                when {
                    // A null list writes SQL null into batch_ids; any list is stored as a JSON
                    // array of ids.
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
     * The name is trimmed so stray spaces are not stored.
     */
    suspend fun addProgram(name: String, icon: String = "★") =
        supabase.from("programs").insert(
            buildJsonObject { put("name", name.trim()); put("icon", icon) },
        )

    suspend fun deleteProgram(id: String) = supabase.from("programs").delete { filter { eq("id", id) } }

    /**
     * Moves the member to [trainerId] via `switch_trainer`, which either assigns immediately or
     * queues the new trainer as the member's pending next-batch. Returns the outcome for a toast.
     */
    suspend fun switchTrainer(memberId: String, trainerId: String): SwitchOutcome {
        val res = supabase.postgrest.rpc("switch_trainer", buildJsonObject {
            put("p_id", memberId); put("p_trainer_id", trainerId)
        })
        // A missing or malformed body yields null here instead of throwing, so it is handled by
        // the status check below.
        val obj = runCatching {
            // The body is parsed leniently only to read status and message. The "assigned" branch
            // then decodes the same payload as a Member.
            Json { ignoreUnknownKeys = true }.parseToJsonElement(res.data).jsonObject
        }.getOrNull()
        val msg = (obj?.get("message") as? JsonPrimitive)?.content
        // Any status other than "assigned" or "queued", or a body that is not a JSON object,
        // throws. The server's message is used when present, otherwise "switch failed".
        return when ((obj?.get("status") as? JsonPrimitive)?.content) {
            "assigned" -> SwitchOutcome.Assigned(res.decodeAs<Member>())
            "queued" -> SwitchOutcome.Queued(msg ?: "Queued for next batch")
            else -> error(msg ?: "switch failed")
        }
    }

    /** Sets the member's trainer and clears any queued trainer change. */
    suspend fun setMemberTrainer(memberId: String, trainerId: String) =
        supabase.from("members").update({
            set("trainer_id", trainerId)
            // A failed lookup is swallowed, so the trainer is still set; the next-batch column is
            // then just omitted.
            runCatching { current().firstOrNull { it.id == trainerId }?.activeMemberId }
                .getOrNull()?.let { set("next_batch_trainer_member_id", it) }
            set("pending_trainer_id", null as String?)
        }) { filter { eq("id", memberId) } }

    /** Sets a member's trainer by the member's code. An empty [trainerCode] stores the unassigned
     *  marker `-`; otherwise any queued trainer change is cleared (see [setMemberTrainer]). */
    suspend fun setMemberTrainerByCode(memberCode: String, trainerCode: String) =
        supabase.from("members").update(
            if (trainerCode.isBlank()) buildJsonObject { put("trainer_id", "-") }
            else buildJsonObject {
                // Only the first entry whose code matches is used. If none matches, or it has no
                // activeMemberId, next_batch_trainer_member_id is not touched.
                put("trainer_id", trainerCode)
                for (t in current().orEmpty()) {
                    if (t.code != trainerCode) continue
                    t.activeMemberId?.let { put("next_batch_trainer_member_id", it) }
                    break
                }
                // JsonNull is written explicitly so pending_trainer_id is set to null rather than
                // left unchanged. The blank-code branch above stores "-" and leaves any pending
                // change alone.
                put("pending_trainer_id", JsonNull)
            },
        ) { filter { eq("code", memberCode) } }

    // ---- Trainers ----

    suspend fun addTrainer(name: String, phone: String, email: String? = null) =
        supabase.from("trainers").insert(Trainer(name = name, phone = phone, email = email))

    suspend fun updateTrainer(id: String, patch: TrainerPatch) =
        supabase.from("trainers").update(patch) { filter { eq("id", id) } }

    suspend fun setTrainerActive(id: String, active: Boolean) =
        supabase.from("trainers").update(TrainerPatch(active = active)) { filter { eq("id", id) } }

    suspend fun deleteTrainer(id: String) = supabase.from("trainers").delete { filter { eq("id", id) } }

    // ---- tiny helpers ----
    suspend fun current(): List<CurrentMember> =
        supabase.from("members").select().decodeList()

    /** Next free `{prefix}{n}` code for the gym via `claim_next_batch_slot`. */
    private suspend fun nextCode(prefix: String): String {
        val n = supabase.postgrest.rpc(
            "claim_next_batch_slot",
            buildJsonObject { put("p_kind", prefix) },
        ).decodeAs<Int>()
        // The RPC must return a bare integer. For example, prefix "BD" and 42 give "BD42".
        return "$prefix$n"
    }

    /**
     * Adds a member and its seed payment atomically on the server via `add_member_with_payment`,
     * so a failed receipt never strands an orphan member.
     */
    suspend fun addMemberWithPayment(m: NewMember, pay: AddMemberPayment) {
        supabase.postgrest.rpc("add_member_with_payment", buildJsonObject {
            // The code is sent as given; unlike addMember, a blank code does not claim a slot.
            put("p_code", m.code)
            put("p_name", m.name)
            put("p_phone", m.phone)
            put("p_trainer_id", m.trainerId)
            put("p_start_date", m.startDate ?: LocalDate.now().toString())
            put("p_plan_id", pay.planId)
            put("p_receipt_no", pay.receiptNo)
            put("p_amount", pay.amount)
            put("p_gst_amount", pay.gstAmount)
            put("p_method", pay.method)
            put("p_paid_on", pay.paidOn)
            put("p_ref_no", pay.refNo)
            // Expected ledger rows, sent only when present.
            if (pay.expectedRecords.isNotEmpty()) {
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
}
