// Stands in for a Supabase backend: its edge functions at /functions/v1/<name> — admin-gyms,
// scanner-device, send-email (sending = recording the messages rows; no mail server here),
// run-daily-tasks and sales-lead. Bodies arrive as text/plain JSON; answers are JSON.
package stubs.backend

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import java.time.Duration
import java.time.Instant

/**
 * Each function here is a Kotlin method that runs in the same process against the in-memory Db,
 * one request at a time under the Backend lock. Supabase runs Edge Functions as separately
 * deployed Deno (TypeScript) functions instead.
 */
class Functions(private val db: Db, private val auth: Auth) {
    private fun fail(status: Int, msg: String) = ApiError(status, obj("error" to msg))

    fun handle(req: Req, name: String): Resp {
        if (req.method != "POST") throw fail(405, "Use POST")
        val c = auth.caller(req)
        val body = req.jsonObject()
        if (name == "sales-lead") return jsonResp(200, salesLead(body))
        if (c.user == null) throw fail(401, "Sign in first")
        if (c.isScannerOnly) throw fail(403, "This device can only check members in")
        val out: JsonElement = when (name) {
            "admin-gyms" -> adminGyms(c, body)
            "scanner-device" -> scannerDevice(c, body)
            "send-email" -> sendEmail(c, body)
            "run-daily-tasks" -> dailyTasks(c.requireStaff(body.str("gym_id")))
            else -> throw fail(404, "Function $name not found")
        }
        return jsonResp(200, out)
    }

    // ---- admin-gyms (super admin) ----
    private fun adminGyms(c: Caller, b: JsonObject): JsonElement {
        if (!c.isSuperAdmin) throw fail(403, "Only a super admin can manage gyms")
        return when (b.str("action")) {
            "list" -> obj("gyms" to db.t("gyms").sortedBy { it.str("name")?.lowercase() }.map { g ->
                val id = g.str("id")!!
                val since = Instant.now().minus(Duration.ofHours(24))
                obj("id" to id, "slug" to g.str("slug"), "name" to g.str("name"), "status" to (g.str("status") ?: "active"),
                    "member_limit" to (g.int("member_limit") ?: 100000), "trial_ends_at" to g.str("trial_ends_at"),
                    "active_members" to db.members(id).count { db.isActiveMember(it) },
                    "check_ins_24h" to db.t("check_ins").count { it.str("gym_id") == id && !it.bool("denied") && !it.bool("voided") && (it.instant("in_at") ?: Instant.MIN) >= since })
            })
            "create_gym" -> createGym(b)
            "reset_owner" -> {
                val g = db.gym(b.str("gym_id")) ?: throw fail(404, "Gym not found")
                val owner = db.t("gym_users").firstOrNull { it.str("gym_id") == g.str("id") && it.str("role") == "owner" }?.let { db.user(it.str("user_id")) }
                    ?: throw fail(404, "This gym has no owner login")
                obj("email" to owner.str("email"), "password" to auth.setTempPassword(owner), "expires_in_hours" to 72)
            }
            "update_gym" -> {
                val g = db.gym(b.str("gym_id")) ?: throw fail(404, "Gym not found")
                val patch = b["patch"] as? JsonObject ?: throw fail(400, "patch is required")
                patch["status"]?.str()?.let { if (it !in setOf("trial", "active", "suspended")) throw fail(400, "Unknown status $it") }
                for ((k, v) in patch) if (k != "id") g[k] = v
                if (patch.str("status") == "active") g["trial_ends_at"] = JsonNull
                JsonObject(g)
            }
            else -> throw fail(400, "Unknown action ${b.str("action")}")
        }
    }

    private fun createGym(b: JsonObject): JsonElement {
        val gym = b["gym"] as? JsonObject ?: throw fail(400, "gym is required")
        val name = gym.str("name")?.trim().orEmpty().ifEmpty { throw fail(400, "name is required") }
        val slug = (gym.str("slug")?.trim()?.ifEmpty { null } ?: name).lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
        val email = b.str("owner_email")?.trim().orEmpty().ifEmpty { throw fail(400, "owner_email is required") }
        if (db.t("gyms").any { it.str("slug") == slug }) throw fail(409, "The slug $slug is already taken")
        if (db.userByEmail(email) != null) throw fail(409, "A login with the email $email already exists")
        val id = uuid()
        val day = mapOf("open" to "06:00", "close" to "22:00")
        db.t("gyms") += row("id" to id, "slug" to slug, "name" to name, "phone" to gym.str("phone"), "email" to gym.str("email"),
            "address" to (gym.str("address") ?: gym.str("location")), "website" to gym.str("website"), "map_url" to null, "logo_path" to null,
            "brand_colors" to JsonObject((gym["brand_colors"] as? JsonObject ?: JsonObject(emptyMap())).filterValues { it !is JsonNull }),
            "timezone" to "Asia/Kolkata", "currency" to "INR",
            "hours" to listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun").associateWith { day },
            "house_rules" to null, "member_limit" to 100, "status" to "trial", "trial_ends_at" to db.today(null).plusDays(14),
            "checkin_mode" to "qr", "inactive_days" to 3, "auto_inactivity_email" to false,
            "tv_display_key" to randomToken(32, "0123456789abcdef"), "tv_code" to randomToken(4, "ABCDEFGHJKLMNPQRSTUVWXYZ"),
            "created_at" to nowInstant())
        db.t("tv_settings") += row("gym_id" to id, "template" to "arena", "playlist" to listOf("arena", "inside", "streak"),
            "rotate_seconds" to 20, "ticker_enabled" to false, "ticker_text" to null, "banner_text" to null, "banner_until" to null, "show_avatars" to true)
        db.t("score_config") += row("gym_id" to id, "weights" to mapOf("visit" to 10, "streak_day" to 2), "weekly_target" to 4,
            "rest_days_allowed" to 1, "max_session_hours" to 4)
        val user = row("id" to uuid(), "email" to email, "name" to b.str("owner_name"), "is_super_admin" to false, "created_at" to nowInstant())
        db.t("users") += user
        db.t("gym_users") += row("user_id" to user.str("id"), "gym_id" to id, "role" to "owner")
        val pw = auth.setTempPassword(user)
        return obj("gym" to mapOf("id" to id, "slug" to slug), "owner" to mapOf("email" to email, "password" to pw, "expires_in_hours" to 72))
    }

    // ---- scanner-device (gym owner) ----
    private fun scannerDevice(c: Caller, b: JsonObject): JsonElement {
        val g = c.requireStaff(b.str("gym_id"))
        if (c.role(g) != "owner") throw fail(403, "Only the gym owner can manage scanner phones")
        val gym = db.gym(g)!!
        return when (b.str("action")) {
            "create" -> {
                val email = "scanner-${randomToken(6, "abcdefghijkmnpqrstuvwxyz23456789")}@${gym.str("slug")}.scanner"
                val pw = randomToken(16)
                val user = row("id" to uuid(), "email" to email, "password" to pw, "name" to (b.str("label") ?: "Scanner"),
                    "is_super_admin" to false, "created_at" to nowInstant())
                db.t("users") += user
                db.t("gym_users") += row("user_id" to user.str("id"), "gym_id" to g, "role" to "scanner", "label" to b.str("label"))
                obj("email" to email, "password" to pw)
            }
            "revoke" -> {
                val scanners = db.t("gym_users").filter { it.str("gym_id") == g && it.str("role") == "scanner" }.mapNotNull { db.user(it.str("user_id")) }
                scanners.forEach { it["disabled"] = js(true); db.revokeSessions(it.str("id")!!) }
                obj("revoked" to scanners.size)
            }
            else -> throw fail(400, "Unknown action ${b.str("action")}")
        }
    }

    // ---- send-email ----
    private fun fill(text: String?, m: Row, g: Row): String? {
        if (text == null) return null
        val f = db.facts(m)
        val vars = mapOf(
            "name" to (m.str("name") ?: ""), "first_name" to (m.str("name") ?: "").substringBefore(' '), "gym" to (g.str("name") ?: ""),
            "gym_name" to (g.str("name") ?: ""), "end_date" to (f.endDate?.toString() ?: ""), "days_left" to (f.daysLeft?.toString() ?: ""),
            "streak" to f.streak.toString(), "code" to (m.str("code") ?: ""),
            "amount" to (f.amount ?: db.byId("plans", f.planId)?.num("price"))?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }.orEmpty(),
            "renew_link" to "https://pass.example/${g.str("slug")}/renew/${m.str("web_token") ?: m.str("code")}",
        )
        return Regex("""\{\{?(\w+)\}?\}""").replace(text) { r -> vars[r.groupValues[1]] ?: r.value }
    }

    private fun segment(g: String, seg: String): List<Row> = db.members(g).filter { m ->
        if (m.str("status") == "inactive" || m.bool("archived")) return@filter false
        val f = db.facts(m)
        when (seg) {
            "all" -> true
            "active" -> f.state == "active" || f.state == "expiring"
            "expiring" -> f.state == "expiring"
            "expired" -> f.state == "expired"
            "inactive" -> db.isInactive(m, f)
            else -> throw fail(400, "Unknown segment $seg")
        }
    }

    private fun sendEmail(c: Caller, b: JsonObject): JsonElement {
        val g = c.requireStaff(b.str("gym_id"))
        val gym = db.gym(g)!!
        val ids = (b["member_ids"] as? kotlinx.serialization.json.JsonArray)?.mapNotNull { it.str() }
        val (targets, subject, body, kind, template) = when (val mode = b.str("mode")) {
            "welcome" -> {
                val t = db.t("templates").firstOrNull { it.str("gym_id") == g && it.str("channel") == "email" && it.str("kind") == "welcome" }
                Quint(ids ?: throw fail(400, "member_ids is required"), t?.str("subject") ?: "Welcome to {gym}, {name}!",
                    t?.str("body") ?: "Hi {name}, welcome to {gym}! Your membership runs until {end_date}.", "welcome", t)
            }
            "template" -> {
                val t = db.byId("templates", b.str("template_id"))?.takeIf { it.str("gym_id") == g } ?: throw fail(400, "template_id is required (a template of this gym)")
                Quint(ids ?: throw fail(400, "member_ids is required"), t.str("subject") ?: t.str("name") ?: "", t.str("body") ?: "", t.str("kind") ?: b.str("kind"), t)
            }
            "broadcast" -> {
                val text = b.str("body")?.takeIf { it.isNotBlank() } ?: throw fail(400, "body is required")
                val members = ids?.takeIf { it.isNotEmpty() } ?: segment(g, b.str("segment") ?: "all").mapNotNull { it.str("id") }
                Quint(members, b.str("subject")?.takeIf { it.isNotBlank() } ?: "News from {gym}", text, "broadcast", null)
            }
            else -> throw fail(400, "Unknown mode $mode")
        }
        var sent = 0; var failed = 0; var skipped = 0
        for (id in targets) {
            val m = db.member(id)?.takeIf { it.str("gym_id") == g }
            when {
                m == null -> failed++
                m.str("email").isNullOrBlank() -> skipped++
                m.bool("email_opt_out") && (template?.bool("marketing") == true || kind == "broadcast") -> skipped++
                else -> {
                    db.t("messages") += row("id" to uuid(), "gym_id" to g, "member_id" to id, "channel" to "email", "kind" to kind,
                        "template_id" to template?.str("id"), "to_address" to m.str("email"), "subject" to fill(subject, m, gym),
                        "body" to fill(body, m, gym), "status" to "sent", "automated" to false, "sent_at" to nowInstant())
                    sent++
                }
            }
        }
        if (b.str("mode") == "broadcast" && (b["tv_banner"] as? JsonPrimitive)?.booleanOrNull == true) {
            db.t("tv_settings").firstOrNull { it.str("gym_id") == g }?.let {
                it["banner_text"] = js(b.str("subject")?.takeIf { s -> s.isNotBlank() } ?: b.str("body"))
                it["banner_until"] = js(nowInstant().plus(Duration.ofDays(1)))
            }
        }
        return obj("sent" to sent, "failed" to failed, "skipped" to skipped)
    }

    private data class Quint(val ids: List<String>, val subject: String, val body: String, val kind: String?, val template: Row?)

    // ---- run-daily-tasks ----
    private fun dailyTasks(g: String): JsonElement {
        val now = Instant.now()
        val maxH = Duration.ofHours(db.maxSessionHours(g))
        val stale = db.t("check_ins").filter {
            it.str("gym_id") == g && it["out_at"].str() == null && !it.bool("denied") && !it.bool("voided") &&
                it.instant("in_at")?.let { i -> Duration.between(i, now) > maxH } == true
        }
        stale.forEach { db.autoClose(it) }
        // automated win-back email to inactive members, at most once a week each
        var emailed = 0
        val gym = db.gym(g)!!
        if (gym.bool("auto_inactivity_email")) {
            val t = db.t("templates").firstOrNull { it.str("gym_id") == g && it.str("channel") == "email" && it.str("kind") == "we_miss_you" }
            val weekAgo = now.minus(Duration.ofDays(7))
            if (t != null) for (m in segment(g, "inactive")) {
                if (m.str("email").isNullOrBlank() || m.bool("email_opt_out")) continue
                if (db.t("messages").any { it.str("member_id") == m.str("id") && it.str("kind") == "we_miss_you" && it.str("channel") == "email" && (it.instant("sent_at") ?: Instant.MIN) >= weekAgo }) continue
                db.t("messages") += row("id" to uuid(), "gym_id" to g, "member_id" to m.str("id"), "channel" to "email", "kind" to "we_miss_you",
                    "template_id" to t.str("id"), "to_address" to m.str("email"), "subject" to fill(t.str("subject"), m, gym),
                    "body" to fill(t.str("body"), m, gym), "status" to "sent", "automated" to true, "sent_at" to nowInstant())
                emailed++
            }
        }
        return obj("closed" to stale.size, "emailed" to emailed)
    }

    // ---- sales-lead (signed out) ----
    private fun salesLead(b: JsonObject): JsonElement {
        for (k in listOf("name", "gym_name", "phone", "email")) if (b.str(k).isNullOrBlank()) throw fail(400, "$k is required")
        val lead = JsonObject(b + ("id" to js(uuid())) + ("created_at" to js(nowInstant())))
        db.t("sales_leads") += lead.toMutableMap()
        return obj("ok" to true, "id" to lead.str("id"))
    }

}
