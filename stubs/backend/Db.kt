// Stands in for a Supabase backend: the Postgres database behind it — the tables, kept in memory and
// loaded from stubs/seed.json (dates in the seed are relative to today and resolved at load), and
// the derived figures its views and functions compute (membership state, visits, streaks, inside now).
package stubs.backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * Rows are free-form JSON maps, so no column type is checked on write, unlike Postgres table
 * columns.
 */
typealias Row = MutableMap<String, JsonElement>

/** An answer with a non-2xx status; [body] is sent as JSON. */
class ApiError(val status: Int, val body: JsonElement) : RuntimeException(body.toString())

/** A PostgREST-style error: {"code","message","details","hint"}. */
fun pgError(status: Int, message: String, code: String = "P0001", details: String? = null, hint: String? = null) =
    ApiError(status, obj("code" to code, "message" to message, "details" to details, "hint" to hint))

// ---- small JSON helpers ----
fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is LocalDate, is Instant -> JsonPrimitive(v.toString())
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map { js(it) })
    else -> JsonPrimitive(v.toString())
}
fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(linkedMapOf(*pairs).mapValues { js(it.value) })
fun row(vararg pairs: Pair<String, Any?>): Row = linkedMapOf<String, JsonElement>().apply { pairs.forEach { put(it.first, js(it.second)) } }

fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull
fun Map<String, JsonElement>.str(k: String): String? = this[k].str()
fun Map<String, JsonElement>.bool(k: String): Boolean = (this[k] as? JsonPrimitive)?.booleanOrNull ?: false
fun Map<String, JsonElement>.num(k: String): Double? = (this[k] as? JsonPrimitive)?.let { if (it is JsonNull) null else it.doubleOrNull }
fun Map<String, JsonElement>.int(k: String): Int? = num(k)?.toInt()
fun Map<String, JsonElement>.date(k: String): LocalDate? = str(k)?.let { parseDate(it) }
fun Map<String, JsonElement>.instant(k: String): Instant? = str(k)?.let { parseInstant(it) }

fun parseDate(s: String): LocalDate? = runCatching { LocalDate.parse(s.take(10)) }.getOrNull()
fun parseInstant(s: String): Instant? = runCatching { Instant.parse(s) }.getOrNull()
    ?: runCatching { java.time.OffsetDateTime.parse(s).toInstant() }.getOrNull()
    ?: runCatching { java.time.OffsetDateTime.parse(s.replace(' ', 'T')).toInstant() }.getOrNull()

private val rnd = SecureRandom()
fun uuid(): String = UUID.randomUUID().toString()
fun randomToken(n: Int, alphabet: String = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"): String =
    (1..n).map { alphabet[rnd.nextInt(alphabet.length)] }.joinToString("")
fun randomInt(from: Int, until: Int) = from + rnd.nextInt(until - from)
/**
 * Times are cut to milliseconds here, while Postgres timestamptz keeps microseconds.
 */
fun nowInstant(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)

/** Figures derived for one member at a given day (what the member_overview view shows). */
class MemberFacts(
    val planName: String?, val planId: String?, val startDate: LocalDate?, val endDate: LocalDate?, val daysLeft: Int?,
    val state: String, val lastVisit: LocalDate?, val daysSinceVisit: Int?, val inactivity: Int?,
    val open: Row?, val streak: Int, val longestStreak: Int, val visitsTotal: Int, val points: Double,
    val lastAttendedAt: Instant?, val amount: Double?,
)

/** "today", "today-3", "today+2w", "today-28y", "today-1@18:30", "today@-45min" (now-45min, kept in today), "now-4d". */
private val rel = Regex("""^(today|now)(?:([+-]\d+)(d|w|mo|y|min|h|s)?)?(?:@(?:(\d{2}:\d{2})|(-\d+)(min|h)))?$""")

class Db(private val seedFile: File) {
    // Writes change these rows in place with no transaction, so a call that throws partway keeps
    // what it already wrote, whereas Postgres rolls back a failed statement.
    val tables = linkedMapOf<String, MutableList<Row>>()
    /** access token -> (user id, expiry); refresh token -> user id; storage objects; scan idempotency. */
    val sessions = mutableMapOf<String, Pair<String, Instant>>()
    val refreshTokens = mutableMapOf<String, String>()
    val objects = mutableMapOf<String, Pair<String, ByteArray>>()   // "bucket/path" -> (content type, bytes)
    val signTokens = mutableMapOf<String, Pair<String, Instant>>()   // token -> ("bucket/path", expiry)
    val scanRefs = mutableMapOf<String, JsonObject>()
    lateinit var seedZone: ZoneId

    init { load() }

    // A table name that was never seeded gives a new empty table here, whereas Postgres rejects a
    // relation that does not exist.
    fun t(name: String): MutableList<Row> = tables.getOrPut(name) { mutableListOf() }
    fun byId(table: String, id: String?): Row? = id?.let { i -> t(table).firstOrNull { it.str("id") == i } }

    // ---- seed ----
    fun load() {
        require(seedFile.isFile) { "Stand-in seed not found: ${seedFile.absolutePath} (set -Dstandin.seed=…)" }
        val root = Json.parseToJsonElement(seedFile.readText()).jsonObject
        seedZone = ZoneId.of(root.str("timezone") ?: "Asia/Kolkata")
        tables.clear(); sessions.clear(); refreshTokens.clear(); objects.clear(); signTokens.clear(); scanRefs.clear()
        val now = nowInstant()
        for ((name, v) in root) {
            if (name.startsWith("_") || v !is JsonArray) continue
            t(name).addAll(v.map { e -> e.jsonObject.mapValuesTo(linkedMapOf()) { resolve(it.value, now) } })
        }
    }


    private fun resolve(e: JsonElement, now: Instant): JsonElement = when (e) {
        is JsonObject -> JsonObject(e.mapValues { resolve(it.value, now) })
        is JsonArray -> JsonArray(e.map { resolve(it, now) })
        is JsonPrimitive -> if (e.isString) rel.matchEntire(e.content)?.let { JsonPrimitive(resolveRel(it, now)) } ?: e else e
    }

    private fun resolveRel(m: MatchResult, now: Instant): String {
        val (base, n, unit, time, relN, relUnit) = m.destructured
        val k = n.toLongOrNull() ?: 0L
        if (base == "now") {
            val d = when (unit) { "s" -> Duration.ofSeconds(k); "min" -> Duration.ofMinutes(k); "h" -> Duration.ofHours(k); else -> Duration.ofDays(k) }
            return now.plus(d).toString()
        }
        val today = LocalDate.now(seedZone)
        val day = when (unit) { "w" -> today.plusWeeks(k); "mo" -> today.plusMonths(k); "y" -> today.plusYears(k); else -> today.plusDays(k) }
        return when {
            time.isNotEmpty() -> day.atTime(LocalTime.parse(time)).atZone(seedZone).toInstant().toString()
            relN.isNotEmpty() -> {
                val back = if (relUnit == "h") Duration.ofHours(-relN.toLong()) else Duration.ofMinutes(-relN.toLong())
                val start = day.atStartOfDay(seedZone).toInstant()
                val at = now.minus(back)
                (if (at.isBefore(start)) minOf(start.plusSeconds(60), now) else at).toString()
            }
            else -> day.toString()
        }
    }

    // ---- gyms, time ----
    fun gym(id: String?): Row? = byId("gyms", id)
    fun zone(gymId: String?): ZoneId = gym(gymId)?.str("timezone")?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: seedZone
    fun today(gymId: String?): LocalDate = LocalDate.now(zone(gymId))
    fun localDay(i: Instant, gymId: String?): LocalDate = i.atZone(zone(gymId)).toLocalDate()
    fun scoreConfig(gymId: String?): Row? = t("score_config").firstOrNull { it.str("gym_id") == gymId }
    fun maxSessionHours(gymId: String?): Long = scoreConfig(gymId)?.int("max_session_hours")?.toLong() ?: 4L
    fun inactiveDays(gymId: String?): Int = gym(gymId)?.int("inactive_days") ?: 2

    // ---- members ----
    fun member(id: String?): Row? = byId("members", id)
    fun members(gymId: String): List<Row> = t("members").filter { it.str("gym_id") == gymId }
    fun memberships(memberId: String): List<Row> =
        t("memberships").filter { it.str("member_id") == memberId && it.date("end_date") != null }
    fun checkIns(memberId: String): List<Row> =
        t("check_ins").filter { it.str("member_id") == memberId && !it.bool("voided") }.sortedBy { it.instant("in_at") }
    fun visits(memberId: String): List<Row> = checkIns(memberId).filter { !it.bool("denied") }

    /** The membership running on [day], else the one that ends last. */
    fun currentMembership(memberId: String, day: LocalDate): Row? {
        val all = memberships(memberId)
        return all.filter { (it.date("start_date") ?: LocalDate.MIN) <= day && it.date("end_date")!! >= day }
            .maxByOrNull { it.date("end_date")!! } ?: all.maxByOrNull { it.date("end_date")!! }
    }
    /** Last day covered by the member's memberships (renewals chain on). */
    fun endDate(memberId: String): LocalDate? = memberships(memberId).mapNotNull { it.date("end_date") }.maxOrNull()
    fun hasRunningPlan(memberId: String, day: LocalDate): Boolean =
        memberships(memberId).any { (it.date("start_date") ?: LocalDate.MIN) <= day && it.date("end_date")!! >= day }

    fun stateOf(end: LocalDate?, day: LocalDate): String = when {
        end == null -> "inactive"
        end < day -> "expired"
        ChronoUnit.DAYS.between(day, end) <= 7 -> "expiring"
        else -> "active"
    }

    /** The open session the member is in right now (one opened on [day]), if any. */
    fun openSession(memberId: String, day: LocalDate, gymId: String?): Row? =
        visits(memberId).lastOrNull { it["out_at"].str() == null && it.instant("in_at")?.let { i -> localDay(i, gymId) } == day }

    fun facts(m: Row, day: LocalDate = today(m.str("gym_id"))): MemberFacts {
        val id = m.str("id")!!
        val gymId = m.str("gym_id")
        val cur = currentMembership(id, day)
        val end = endDate(id)
        val visits = visits(id)
        val days = visits.mapNotNull { it.instant("in_at")?.let { i -> localDay(i, gymId) } }.filter { it <= day }.toSortedSet()
        val last = days.lastOrNull()
        val since = last?.let { ChronoUnit.DAYS.between(it, day).toInt() }
        val joined = m.date("joined_on") ?: m.instant("created_at")?.let { localDay(it, gymId) }
        val rest = scoreConfig(gymId)?.int("rest_days_allowed") ?: 1
        // streak: visit days in a row, where up to rest_days_allowed days off in between don't break it
        val runs = mutableListOf<Int>()
        var prev: LocalDate? = null
        for (d in days) {
            if (prev != null && ChronoUnit.DAYS.between(prev, d) <= rest + 1) runs[runs.lastIndex]++ else runs += 1
            prev = d
        }
        val streak = if (last != null && since!! <= rest + 1) runs.last() else 0
        val weights = scoreConfig(gymId)?.get("weights") as? JsonObject
        val perVisit = weights?.let { (it["visit"] as? JsonPrimitive)?.doubleOrNull } ?: 10.0
        val perStreakDay = weights?.let { (it["streak_day"] as? JsonPrimitive)?.doubleOrNull } ?: 0.0
        return MemberFacts(
            planName = cur?.str("plan_name") ?: byId("plans", cur?.str("plan_id"))?.str("name"),
            planId = cur?.str("plan_id"),
            startDate = cur?.date("start_date"), endDate = end,
            daysLeft = end?.let { ChronoUnit.DAYS.between(day, it).toInt() },
            state = stateOf(end, day),
            lastVisit = last, daysSinceVisit = since,
            inactivity = since ?: joined?.let { ChronoUnit.DAYS.between(it, day).toInt() },
            open = openSession(id, day, gymId),
            streak = streak, longestStreak = runs.maxOrNull() ?: 0,
            visitsTotal = visits.size, points = visits.size * perVisit + (runs.maxOrNull() ?: 0) * perStreakDay,
            lastAttendedAt = visits.lastOrNull()?.instant("in_at"),
            amount = cur?.num("amount"),
        )
    }

    /** A member_overview row: the member's columns plus the computed ones. */
    fun overview(m: Row): Row {
        val f = facts(m)
        return linkedMapOf<String, JsonElement>().apply {
            putAll(m)
            for (k in listOf("tv_opt_out", "tv_hidden", "consent_face")) put(k, JsonPrimitive(m.bool(k)))
            put("plan_name", js(f.planName)); put("start_date", js(f.startDate)); put("end_date", js(f.endDate))
            put("days_left", js(f.daysLeft)); put("membership_state", js(f.state))
            put("last_visit_date", js(f.lastVisit)); put("days_since_visit", js(f.inactivity))
            put("inside_now", js(f.open != null)); put("streak", js(f.streak)); put("longest_streak", js(f.longestStreak))
            put("visits_total", js(f.visitsTotal)); put("total_points", js(f.points))
            put("last_attended_at", js(f.lastAttendedAt))
        }
    }

    /** Members counted against the limit and on the "active" lists: current plan, not switched off. */
    fun isActiveMember(m: Row, f: MemberFacts = facts(m)) =
        m.str("status") != "inactive" && !m.bool("archived") && f.state in setOf("active", "expiring")

    fun isInactive(m: Row, f: MemberFacts = facts(m)) =
        isActiveMember(m, f) && (f.inactivity ?: 0) >= inactiveDays(m.str("gym_id"))

    /** Generates a 4-digit code not used in the gym. */
    fun newMemberCode(gymId: String): String {
        val used = members(gymId).mapNotNull { it.str("code") }.toSet()
        repeat(2000) { val c = randomInt(1000, 10000).toString(); if (c !in used) return c }
        error("no free member code")
    }

    /** Closes a session left open: out_at = in_at + max_session_hours, auto_closed. */
    fun autoClose(c: Row) {
        val hours = maxSessionHours(c.str("gym_id"))
        c["out_at"] = js(c.instant("in_at")!!.plus(Duration.ofHours(hours)))
        c["auto_closed"] = JsonPrimitive(true)
    }

    // ---- users and roles ----
    fun user(id: String?): Row? = byId("users", id)
    fun userByEmail(email: String): Row? = t("users").firstOrNull { it.str("email").equals(email.trim(), ignoreCase = true) }
    fun roles(userId: String): List<Row> = t("gym_users").filter { it.str("user_id") == userId }

    fun revokeSessions(userId: String) {
        sessions.entries.removeIf { it.value.first == userId }
        refreshTokens.entries.removeIf { it.value == userId }
    }
}
