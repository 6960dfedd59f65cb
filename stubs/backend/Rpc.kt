// Stands in for a Supabase backend: the Postgres functions the app calls as RPCs at
// /rest/v1/rpc/<name> — context and password reset, the Today summary and alerts, attendance, member
// creation and renewal, passes, check-ins (scan, override, void), face data and the TV key — each
// computed from the in-memory tables.
package stubs.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit

/**
 * Dispatches an RPC call by function name after resolving the caller. A scanner-only caller is
 * refused with 403 and code 42501 for any name outside the four in scannerAllowed. The request
 * body is read as a JSON object of p_-prefixed arguments, the matching handler's result is
 * returned as a 200 JSON response, and a name with no branch gets 404 with PGRST202. Handlers read
 * and change Db's in-memory tables in place, so the members, memberships, payments, passes,
 * check-ins and face rows they add or edit are seen by later calls on the same Db. Staff access
 * goes through Caller.requireStaff with the gym id taken from the arguments or from the member or
 * check-in row, while scan, override_check_in and face_gallery check scanGyms instead. Within
 * scan, each answer is stored under p_client_ref in db.scanRefs, and a repeated ref returns the
 * stored answer before any other work.
 */
class Rpc(private val db: Db, private val auth: Auth) {
    private val scannerAllowed = setOf("my_context", "scan_check_in", "face_gallery", "override_check_in")

    fun handle(req: Req, name: String): Resp {
        val c = auth.caller(req).requireUser()
        if (c.isScannerOnly && name !in scannerAllowed) throw pgError(403, "permission denied for function $name", "42501")
        val a = req.jsonObject()
        val out: JsonElement = when (name) {
            "my_context" -> myContext(c)
            "complete_password_reset" -> { c.user!!["must_reset_password"] = js(false); c.user["temp_password_set_at"] = JsonNull; JsonNull }
            "gym_home_summary" -> homeSummary(c.requireStaff(a.str("p_gym")))
            "gym_alerts" -> alerts(c.requireStaff(a.str("p_gym")))
            "gym_daily_totals" -> dailyTotals(c.requireStaff(a.str("p_gym")), a.int("p_days") ?: 30)
            "gym_attendance_month" -> attendanceMonth(c.requireStaff(a.str("p_gym")), a.date("p_month") ?: throw bad("p_month is required"))
            "gym_attendance_day" -> attendanceDay(c.requireStaff(a.str("p_gym")), a.date("p_day") ?: throw bad("p_day is required"))
            "create_member" -> createMember(c, a)
            "renew_membership" -> renew(c, a)
            "issue_pass" -> JsonPrimitive(pass(staffMember(c, a.str("p_member")), a.str("p_purpose") ?: "q").str("token"))
            "reissue_pass" -> reissuePass(staffMember(c, a.str("p_member")))
            "scan_check_in" -> scan(c, a)
            "override_check_in" -> overrideCheckIn(c, a.str("p_check_in"))
            "void_check_in" -> { checkIn(c, a.str("p_check_in"), staff = true)["voided"] = js(true); JsonNull }
            "face_gallery" -> faceGallery(c, a.str("p_gym"))
            "save_face_embeddings" -> saveFaces(staffMember(c, a.str("p_member")), a)
            "record_face_consent" -> consent(staffMember(c, a.str("p_member")), a)
            "rotate_tv_key" -> rotateTvKey(c.requireStaff(a.str("p_gym")))
            else -> throw pgError(404, "Could not find the function public.$name in the schema cache", "PGRST202")
        }
        return jsonResp(200, out)
    }

    private fun bad(msg: String) = pgError(400, msg, "22023")

    private fun staffMember(c: Caller, id: String?): Row {
        val m = db.member(id) ?: throw pgError(404, "Member not found", "P0002")
        c.requireStaff(m.str("gym_id")); return m
    }

    private fun checkIn(c: Caller, id: String?, staff: Boolean): Row {
        val r = db.byId("check_ins", id) ?: throw pgError(404, "Check-in not found", "P0002")
        val g = r.str("gym_id") ?: db.member(r.str("member_id"))?.str("gym_id")
        if (staff) c.requireStaff(g) else if (g !in c.scanGyms) throw pgError(403, "permission denied for check-in", "42501")
        return r
    }

    // ---- context ----
    private fun myContext(c: Caller): JsonObject {
        val u = c.user!!
        val gyms = db.roles(c.id!!).mapNotNull { r ->
            val g = db.gym(r.str("gym_id")) ?: return@mapNotNull null
            linkedMapOf<String, JsonElement>().apply {
                put("gym_id", js(g.str("id"))); put("role", js(r.str("role")))
                put("must_reset_password", js(u.bool("must_reset_password"))); put("temp_password_expired", js(auth.tempExpired(u)))
                put("name", js(g.str("name"))); put("slug", js(g.str("slug"))); put("status", js(g.str("status") ?: "active"))
                put("logo_path", g["logo_path"] ?: JsonNull)
                for (k in listOf("brand_colors", "timezone", "currency", "checkin_mode", "member_limit")) putIfNotNull(k, g[k])
            }.let { JsonObject(it) }
        }
        return obj("user_id" to c.id, "is_super_admin" to c.isSuperAdmin, "gyms" to gyms)
    }

    // ---- Today ----
    private fun roster(g: String) = db.members(g).filter { it.str("status") != "inactive" && !it.bool("archived") }
    private fun gymCheckIns(g: String) = db.t("check_ins").filter { it.str("gym_id") == g && !it.bool("voided") && it.instant("in_at") != null }

    private fun homeSummary(g: String): JsonObject {
        val today = db.today(g)
        val todays = gymCheckIns(g).filter { db.localDay(it.instant("in_at")!!, g) == today }
        val facts = roster(g).map { it to db.facts(it) }
        return obj(
            "today" to today,
            "check_ins_today" to todays.count { !it.bool("denied") },
            "inside_now" to facts.count { it.second.open != null },
            "denied_today" to todays.count { it.bool("denied") },
            "active_members" to facts.count { db.isActiveMember(it.first, it.second) },
            "member_limit" to (db.gym(g)?.int("member_limit") ?: 100000),
            "expiring_week" to facts.count { it.second.state == "expiring" },
            "inactive" to facts.count { db.isInactive(it.first, it.second) },
        )
    }

    private fun alerts(g: String): JsonArray {
        val today = db.today(g)
        val dismissed = db.t("alert_dismissals").filter { it.str("gym_id") == g && (it.date("until") ?: LocalDate.MIN) >= today }
            .map { it.str("member_id") to it.str("kind") }.toSet()
        val deniedToday = gymCheckIns(g).filter { it.bool("denied") && db.localDay(it.instant("in_at")!!, g) == today }
            .mapNotNull { it.str("member_id") }.toSet()
        val out = mutableListOf<JsonObject>()
        for (m in roster(g).sortedBy { it.str("name") }) {
            val f = db.facts(m)
            fun add(kind: String, days: Int?) {
                if ((m.str("id") to kind) in dismissed) return
                out += JsonObject(linkedMapOf<String, JsonElement>(
                    "member_id" to js(m.str("id")), "kind" to js(kind), "days" to js(days), "name" to js(m.str("name")),
                    "phone" to js(m.str("phone")), "email" to js(m.str("email")), "photo_path" to js(m.str("photo_path")),
                    "end_date" to js(f.endDate), "streak" to js(f.streak), "plan_name" to js(f.planName),
                ))
            }
            if (m.str("id") in deniedToday) add("denied", f.endDate?.let { ChronoUnit.DAYS.between(it, today).toInt() })
            when (f.state) {
                "expiring" -> add("expiring", f.daysLeft)
                "expired" -> { val since = ChronoUnit.DAYS.between(f.endDate, today).toInt(); if (since in 1..30) add("expired", since) }
            }
            if (db.isInactive(m, f)) add("inactive", f.inactivity)
            m.date("dob")?.let { if (it.month == today.month && it.dayOfMonth == today.dayOfMonth) add("birthday", null) }
        }
        val order = listOf("denied", "expiring", "expired", "inactive", "birthday")
        return JsonArray(out.sortedBy { order.indexOf(it.str("kind")) })
    }

    private fun dailyTotals(g: String, days: Int): JsonArray {
        val today = db.today(g)
        val visits = gymCheckIns(g).filter { !it.bool("denied") }.groupBy { db.localDay(it.instant("in_at")!!, g) }
        return JsonArray((days - 1 downTo 0).map { i ->
            val day = today.minusDays(i.toLong())
            val v = visits[day].orEmpty()
            obj("day" to day, "visits" to v.size, "members" to v.mapNotNull { it.str("member_id") }.toSet().size)
        })
    }

    private fun isOpenDay(g: String, day: LocalDate): Boolean {
        val hours = db.gym(g)?.get("hours") as? JsonObject ?: return true
        val key = day.dayOfWeek.name.take(3).lowercase()
        return if (key in hours) hours[key] !is JsonNull else true
    }

    private fun attendanceMonth(g: String, first: LocalDate): JsonArray {
        val today = db.today(g)
        val ym = YearMonth.from(first)
        val members = roster(g)
        val present = gymCheckIns(g).filter { !it.bool("denied") }.groupBy({ db.localDay(it.instant("in_at")!!, g) }, { it.str("member_id") })
        return JsonArray((1..ym.lengthOfMonth()).map { d ->
            val day = ym.atDay(d)
            val expected = members.filter { db.hasRunningPlan(it.str("id")!!, day) }.mapNotNull { it.str("id") }
            val here = present[day].orEmpty().filterNotNull().toSet()
            val future = day > today
            obj("day" to day, "open" to isOpenDay(g, day), "present" to if (future) 0 else here.size,
                "absent" to if (future) 0 else expected.count { it !in here }, "expected" to expected.size, "is_future" to future)
        })
    }

    private fun attendanceDay(g: String, day: LocalDate): JsonArray {
        val now = Instant.now()
        val maxH = db.maxSessionHours(g)
        val rows = db.members(g).filter { !it.bool("archived") }.mapNotNull { m ->
            val id = m.str("id")!!
            val sessions = db.visits(id).filter { db.localDay(it.instant("in_at")!!, g) == day }
            val expected = m.str("status") != "inactive" && db.hasRunningPlan(id, day)
            if (!expected && sessions.isEmpty()) return@mapNotNull null
            val minutes = sessions.sumOf { s ->
                val inAt = s.instant("in_at")!!
                val out = s.instant("out_at") ?: minOf(now, inAt.plus(Duration.ofHours(maxH)))
                maxOf(0L, Duration.between(inAt, out).toMinutes())
            }
            JsonObject(linkedMapOf(
                "member_id" to js(id), "name" to js(m.str("name")), "code" to js(m.str("code")),
                "photo_path" to js(m.str("photo_path")), "phone" to js(m.str("phone")),
                "status" to js(if (sessions.isEmpty()) "absent" else "present"),
                "sessions" to JsonArray(sessions.map { s ->
                    obj("in_at" to s.str("in_at"), "out_at" to s.str("out_at"), "method" to (s.str("method") ?: "manual"), "auto_closed" to s.bool("auto_closed"))
                }),
                "total_minutes" to js(minutes), "plan_name" to js(db.currentMembership(id, day)?.str("plan_name")),
            ))
        }
        return JsonArray(rows.sortedWith(compareBy({ it.str("status") != "present" }, { it.str("name") })))
    }

    // ---- members, memberships, passes ----
    fun planEnd(plan: Row, start: LocalDate): LocalDate {
        val v = (plan.int("duration_value") ?: plan.int("days") ?: 30).toLong()
        return if ((plan.str("duration_unit") ?: if (plan.int("days") != null) "day" else "month") == "day") start.plusDays(v - 1)
        else start.plusMonths(v).minusDays(1)
    }

    private fun gymPlan(g: String, id: String?): Row =
        db.byId("plans", id)?.takeIf { it.str("gym_id") == g } ?: throw pgError(400, "Plan not found in this gym", "P0002")

    private fun addMembership(m: Row, plan: Row, start: LocalDate, amount: Double?): Row {
        val g = m.str("gym_id")!!
        val ms = row("id" to uuid(), "gym_id" to g, "member_id" to m.str("id"), "plan_id" to plan.str("id"), "plan_name" to plan.str("name"),
            "start_date" to start, "end_date" to planEnd(plan, start), "amount" to (amount ?: plan.num("price") ?: 0.0), "created_at" to nowInstant())
        db.t("memberships") += ms
        if ((ms.num("amount") ?: 0.0) > 0) db.t("payments") += row("id" to uuid(), "gym_id" to g, "member_id" to m.str("id"),
            "membership_id" to ms.str("id"), "amount" to ms["amount"], "paid_on" to db.today(g), "created_at" to nowInstant())
        return ms
    }

    private fun createMember(c: Caller, a: JsonObject): JsonObject {
        val g = c.requireStaff(a.str("p_gym"))
        val name = a.str("p_name")?.trim().orEmpty().ifEmpty { throw bad("Name is required") }
        val plan = gymPlan(g, a.str("p_plan"))
        val limit = db.gym(g)?.int("member_limit") ?: 100000
        val active = db.members(g).count { db.isActiveMember(it) }
        if (active >= limit) throw pgError(400, "Member limit reached: this gym allows $limit active members ($active active). Upgrade the plan or deactivate a member.", "P0001", hint = "member_limit")
        val today = db.today(g)
        val m = row("id" to uuid(), "gym_id" to g, "code" to db.newMemberCode(g), "name" to name,
            "phone" to a.str("p_phone")?.trim()?.ifEmpty { null }, "email" to a.str("p_email")?.trim()?.ifEmpty { null },
            "gender" to a.str("p_gender"), "dob" to a.str("p_dob"), "weight_kg" to a.num("p_weight"), "notes" to a.str("p_notes"),
            "photo_path" to null, "status" to "active", "joined_on" to today, "consent_face" to false, "tv_hidden" to false,
            "tv_opt_out" to false, "archived" to false, "web_token" to "w." + randomToken(24), "created_at" to nowInstant())
        db.t("members") += m
        val ms = addMembership(m, plan, a.date("p_start") ?: today, a.num("p_amount"))
        return obj("member_id" to m.str("id"), "code" to m.str("code"), "end_date" to ms.str("end_date"),
            "qr_token" to pass(m, "q").str("token"), "web_token" to m.str("web_token"))
    }

    private fun renew(c: Caller, a: JsonObject): JsonObject {
        val m = staffMember(c, a.str("p_member"))
        val g = m.str("gym_id")!!
        val plan = gymPlan(g, a.str("p_plan"))
        val today = db.today(g)
        val end = db.endDate(m.str("id")!!)
        val start = if (end != null && end >= today) end.plusDays(1) else today
        val ms = addMembership(m, plan, start, a.num("p_amount"))
        return obj("end_date" to ms.str("end_date"), "amount" to ms["amount"], "start_date" to start, "membership_id" to ms.str("id"), "plan_name" to plan.str("name"))
    }

    /** The member's current pass of [purpose], created when there is none. */
    private fun pass(m: Row, purpose: String): Row =
        db.t("passes").firstOrNull { it.str("member_id") == m.str("id") && it.str("purpose") == purpose && !it.bool("revoked") }
            ?: row("id" to uuid(), "gym_id" to m.str("gym_id"), "member_id" to m.str("id"), "purpose" to purpose,
                "token" to "$purpose." + randomToken(28), "revoked" to false, "created_at" to nowInstant()).also { db.t("passes") += it }

    private fun reissuePass(m: Row): JsonElement {
        db.t("passes").filter { it.str("member_id") == m.str("id") && it.str("purpose") == "q" && !it.bool("revoked") }
            .forEach { it["revoked"] = js(true); it["revoked_at"] = js(nowInstant()) }
        return JsonPrimitive(pass(m, "q").str("token"))
    }

    // ---- check-ins ----
    private fun scan(c: Caller, a: JsonObject): JsonObject {
        val ref = a.str("p_client_ref")
        ref?.let { r -> db.scanRefs[r]?.let { return it } }
        val at = a.str("p_at")?.let { parseInstant(it) ?: throw bad("p_at is not a timestamp") } ?: nowInstant()
        val method = a.str("p_method") ?: "manual"
        val token = a.str("p_token")
        val m = when {
            token != null -> db.t("passes").firstOrNull { it.str("token") == token && !it.bool("revoked") }?.let { db.member(it.str("member_id")) }
            else -> db.member(a.str("p_member"))
        }?.takeIf { it.str("gym_id") in c.scanGyms && !it.bool("archived") }
        val answer = if (m == null) obj("result" to "invalid", "message" to "Pass not valid") else scanMember(m, at, method)
        ref?.let { db.scanRefs[it] = answer }
        return answer
    }

    private fun scanMember(m: Row, at: Instant, method: String): JsonObject {
        val id = m.str("id")!!; val g = m.str("gym_id")!!
        val day = db.localDay(at, g)
        val twoMin = Duration.ofMinutes(2)
        fun near(t: Instant?) = t != null && Duration.between(t, at).abs() < twoMin
        // a session left open on an earlier day is closed first
        db.visits(id).filter { it["out_at"].str() == null && db.localDay(it.instant("in_at")!!, g) < day }.forEach { db.autoClose(it) }
        val open = db.openSession(id, day, g)
        val result: String; val state: String; val rec: Row
        if (open != null) {
            rec = open; state = "in"
            // a repeat within 2 minutes, or a replayed scan older than this session, changes nothing
            if (near(open.instant("in_at")) || at.isBefore(open.instant("in_at"))) result = "ignored"
            else { open["out_at"] = js(at); result = "out" }
        } else {
            val lastOut = db.visits(id).mapNotNull { it.instant("out_at")?.let { o -> o to it } }.maxByOrNull { it.first }
            val lastDenied = db.checkIns(id).lastOrNull { it.bool("denied") }
            when {
                lastOut != null && near(lastOut.first) -> { rec = lastOut.second; result = "ignored"; state = "out" }
                !db.hasRunningPlan(id, day) -> {
                    state = "out"; result = "denied"
                    rec = if (lastDenied != null && near(lastDenied.instant("in_at"))) lastDenied
                    else newCheckIn(m, at, method, denied = true)
                }
                else -> { rec = newCheckIn(m, at, method, denied = false); result = "in"; state = "in" }
            }
        }
        val f = db.facts(m, day)
        return obj("result" to result, "state" to (if (result == "ignored" || result == "denied") state else result),
            "check_in_id" to rec.str("id"), "member_id" to id, "name" to m.str("name"), "code" to m.str("code"),
            "photo_path" to m.str("photo_path"), "plan_name" to f.planName, "end_date" to f.endDate, "days_left" to f.daysLeft,
            "streak" to f.streak, "at" to at)
    }

    private fun newCheckIn(m: Row, at: Instant, method: String, denied: Boolean): Row =
        row("id" to uuid(), "gym_id" to m.str("gym_id"), "member_id" to m.str("id"), "in_at" to at, "out_at" to null,
            "method" to method, "auto_closed" to false, "denied" to denied, "overridden" to false, "voided" to false,
            "created_at" to nowInstant()).also { db.t("check_ins") += it }

    private fun overrideCheckIn(c: Caller, id: String?): JsonElement {
        val r = checkIn(c, id, staff = false)
        if (r.bool("overridden")) return JsonNull
        if (!r.bool("denied")) throw pgError(400, "Only a denied check-in can be overridden", "P0001")
        r["denied"] = js(false); r["overridden"] = js(true); r["out_at"] = JsonNull
        r["overridden_by"] = js(c.id)
        return JsonNull
    }

    // ---- face ----
    private fun faceGallery(c: Caller, g: String?): JsonArray {
        if (g == null || g !in c.scanGyms) throw pgError(403, "permission denied for gym $g", "42501")
        return JsonArray(db.t("face_embeddings").mapNotNull { e ->
            val m = db.member(e.str("member_id"))?.takeIf { it.str("gym_id") == g && it.bool("consent_face") && !it.bool("archived") }
                ?: return@mapNotNull null
            obj("member_id" to m.str("id"), "name" to m.str("name"), "code" to m.str("code"), "vector" to e["vector"], "model_version" to e.str("model_version"))
        })
    }

    private fun saveFaces(m: Row, a: JsonObject): JsonElement {
        if (!m.bool("consent_face")) throw pgError(400, "Face consent is required before saving face data", "P0001")
        val model = a.str("p_model") ?: throw bad("p_model is required")
        val vectors = a["p_vectors"] as? JsonArray ?: throw bad("p_vectors must be an array of vectors")
        db.t("face_embeddings").removeAll { it.str("member_id") == m.str("id") && it.str("model_version") == model }
        vectors.forEach { v ->
            if (v !is JsonArray || v.isEmpty()) throw bad("each vector must be a non-empty array of numbers")
            db.t("face_embeddings") += row("id" to uuid(), "gym_id" to m.str("gym_id"), "member_id" to m.str("id"),
                "model_version" to model, "vector" to v, "created_at" to nowInstant())
        }
        return JsonPrimitive(vectors.size)
    }

    private fun consent(m: Row, a: JsonObject): JsonElement {
        val accept = (a["p_accept"] as? JsonPrimitive)?.booleanOrNull ?: throw bad("p_accept is required")
        m["consent_face"] = js(accept)
        m["consent_signed_name"] = js(if (accept) a.str("p_signed_name") else null)
        m["consent_at"] = js(nowInstant())
        if (!accept) db.t("face_embeddings").removeAll { it.str("member_id") == m.str("id") }
        return JsonNull
    }

    // ---- TV ----
    private fun rotateTvKey(g: String): JsonElement {
        val gym = db.gym(g)!!
        val key = randomToken(32, "0123456789abcdef")
        val used = db.t("gyms").mapNotNull { it.str("tv_code") }.toSet()
        var code: String
        do code = randomToken(4, "ABCDEFGHJKLMNPQRSTUVWXYZ") while (code in used)
        gym["tv_display_key"] = js(key); gym["tv_code"] = js(code)
        return JsonPrimitive(key)
    }
}
