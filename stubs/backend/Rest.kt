// Stands in for a Supabase backend: PostgREST at /rest/v1/<table> — select with column lists and a
// to-one embedding, the filters (eq neq gt gte lt lte like ilike is in or), order and limit, insert,
// upsert (Prefer: resolution=merge-duplicates), update and delete — over the in-memory tables, with
// the member_overview view computed per request and every row scoped to the caller's gyms.
package stubs.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import java.time.Instant

/** A table the app reaches over REST: its primary key and the defaults a new row gets. */
class TableDef(val pk: List<String>, val readOnly: Boolean = false, val defaults: (Db, Row) -> Unit = { _, _ -> })

class Rest(private val db: Db, private val auth: Auth) {
    private val tables: Map<String, TableDef> = mapOf(
        "gyms" to TableDef(listOf("id")),
        "members" to TableDef(listOf("id")) { d, r ->
            r.putIfAbsent("status", js("active")); r.putIfAbsent("joined_on", js(d.today(r.str("gym_id"))))
            for (k in listOf("consent_face", "tv_hidden", "tv_opt_out", "archived")) r.putIfAbsent(k, js(false))
            if (r.str("code").isNullOrBlank()) r["code"] = js(d.newMemberCode(r.str("gym_id")!!))
        },
        "member_overview" to TableDef(listOf("id"), readOnly = true),
        "memberships" to TableDef(listOf("id")),
        "check_ins" to TableDef(listOf("id")) { _, r ->
            r.putIfAbsent("in_at", js(nowInstant())); r.putIfAbsent("method", js("manual"))
            for (k in listOf("denied", "overridden", "voided", "auto_closed")) r.putIfAbsent(k, js(false))
        },
        "messages" to TableDef(listOf("id")) { _, r ->
            if (r["sent_at"].str() == null) r["sent_at"] = js(nowInstant()); r.putIfAbsent("automated", js(false)); r.putIfAbsent("status", js("sent"))
        },
        "weight_logs" to TableDef(listOf("id")) { _, r -> r.putIfAbsent("logged_at", js(nowInstant())) },
        "alert_dismissals" to TableDef(listOf("gym_id", "member_id", "kind")),
        "plans" to TableDef(listOf("id")) { _, r -> r.putIfAbsent("active", js(true)) },
        "templates" to TableDef(listOf("id")) { _, r -> r.putIfAbsent("marketing", js(false)) },
        "score_config" to TableDef(listOf("gym_id")),
        "tv_settings" to TableDef(listOf("gym_id")),
    )

    fun handle(req: Req, table: String): Resp {
        val def = tables[table] ?: throw pgError(404, "Could not find the table 'public.$table' in the schema cache", "PGRST205")
        val caller = auth.caller(req).requireUser()
        if (caller.isScannerOnly) throw pgError(403, "permission denied for table $table", "42501")
        if (def.readOnly && req.method != "GET" && req.method != "HEAD") throw pgError(405, "cannot write to view $table", "PGRST116")
        return when (req.method) {
            "GET", "HEAD" -> select(req, table, caller)
            "POST" -> insert(req, table, def, caller)
            "PATCH" -> update(req, table, def, caller)
            "DELETE" -> delete(req, table, caller)
            else -> throw pgError(405, "method not allowed", "PGRST117")
        }
    }

    // ---- scoping ----
    /** The gym a row belongs to: its gym_id, or its member's gym (gyms: its own id). */
    private fun gymOf(table: String, r: Map<String, JsonElement>): String? =
        if (table == "gyms") r.str("id") else r.str("gym_id") ?: db.member(r.str("member_id"))?.str("gym_id")

    private fun visibleRows(table: String, caller: Caller): List<Row> {
        val gyms = caller.staffGyms
        val source = if (table == "member_overview") db.t("members").filter { it.str("gym_id") in gyms }.map { db.overview(it) }
        else db.t(table)
        return source.filter { gymOf(table, it) in gyms }
    }

    // ---- select ----
    private fun select(req: Req, table: String, caller: Caller): Resp {
        var rows = visibleRows(table, caller).filter(filterOf(req))
        req.param("order")?.let { rows = rows.sortedWith(orderOf(it)) }
        val offset = req.param("offset")?.toIntOrNull() ?: 0
        val limit = req.param("limit")?.toIntOrNull()
        rows = rows.drop(offset).let { if (limit != null) it.take(limit) else it }
        val cols = parseSelect(req.param("select") ?: "*")
        return jsonResp(200, JsonArray(rows.map { project(it, cols) }))
    }

    private sealed interface Col
    private data class Plain(val name: String, val alias: String) : Col
    private data class Embed(val table: String, val alias: String, val cols: List<Col>) : Col
    private data object Star : Col

    // Type casts such as ::text are stripped here, so each column comes back with its stored JSON
    // type; PostgREST applies the cast and returns the converted value.
    private fun parseSelect(s: String): List<Col> =
        splitTop(s.filterNot { it.isWhitespace() }.replace(Regex("::\\w+"), "")).filter { it.isNotEmpty() }.map { item ->
            val head = item.substringBefore('(')
            val alias = head.substringBefore(':', "").ifEmpty { null }
            val rest = if (alias != null) item.substringAfter(':') else item
            when {
                rest == "*" -> Star
                '(' in rest && rest.endsWith(")") -> {
                    val name = rest.substringBefore('(').substringBefore('!')
                    Embed(name, alias ?: name, parseSelect(rest.substringAfter('(').dropLast(1)))
                }
                else -> Plain(rest, alias ?: rest)
            }
        }

    private fun project(r: Row, cols: List<Col>): JsonObject {
        val out = linkedMapOf<String, JsonElement>()
        for (c in cols) when (c) {
            Star -> out.putAll(r)
            is Plain -> r[c.name]?.let { out[c.alias] = it }
            is Embed -> {
                // The embedded row is found by guessing a column from the table name (name minus a
                // trailing s plus _id, else name plus _id) and looking it up by id; PostgREST
                // instead follows the foreign keys declared in the schema, uses the !hint dropped
                // during parsing to choose between them, and can also embed to-many relations as
                // arrays.
                val fk = r.str(c.table.removeSuffix("s") + "_id") ?: r.str(c.table + "_id")
                val target = db.byId(c.table, fk)
                out[c.alias] = target?.let { project(it, c.cols) } ?: JsonNull
            }
        }
        return JsonObject(out)
    }

    // ---- filters ----
    private val reserved = setOf("select", "order", "limit", "offset", "columns", "on_conflict")

    fun filterOf(req: Req): (Map<String, JsonElement>) -> Boolean {
        val preds = req.query.filter { it.first !in reserved }.map { (k, v) ->
            when (k) {
                "or" -> group(v, any = true)
                "and" -> group(v, any = false)
                else -> cond(k, v)
            }
        }
        return { r -> preds.all { it(r) } }
    }

    private fun group(v: String, any: Boolean): (Map<String, JsonElement>) -> Boolean {
        val items = splitTop(v.trim().removePrefix("(").removeSuffix(")")).map { item ->
            when {
                item.startsWith("or(") -> group(item.removePrefix("or"), true)
                item.startsWith("and(") -> group(item.removePrefix("and"), false)
                else -> { val i = item.indexOf('.'); cond(item.substring(0, i), item.substring(i + 1)) }
            }
        }
        return { r -> if (any) items.any { it(r) } else items.all { it(r) } }
    }

    private fun cond(col: String, expr: String): (Map<String, JsonElement>) -> Boolean {
        var e = expr
        val negate = e.startsWith("not.").also { if (it) e = e.removePrefix("not.") }
        val op = e.substringBefore('.')
        val value = unquote(e.substringAfter('.', ""))
        val test: (JsonElement?) -> Boolean = when (op) {
            "eq" -> { x -> x.notNull() && compare(x!!, value) == 0 }
            "neq" -> { x -> x.notNull() && compare(x!!, value) != 0 }
            "gt" -> { x -> x.notNull() && compare(x!!, value) > 0 }
            "gte" -> { x -> x.notNull() && compare(x!!, value) >= 0 }
            "lt" -> { x -> x.notNull() && compare(x!!, value) < 0 }
            "lte" -> { x -> x.notNull() && compare(x!!, value) <= 0 }
            "like", "ilike" -> { x -> x.str()?.let { likeRegex(value, op == "ilike").matches(it) } ?: false }
            "is" -> { x -> when (value.lowercase()) {
                "null" -> !x.notNull(); "not_null" -> x.notNull()
                "true" -> (x as? JsonPrimitive)?.booleanOrNull == true; "false" -> (x as? JsonPrimitive)?.booleanOrNull == false
                else -> throw pgError(400, "failed to parse filter (is.$value)", "PGRST100") } }
            "in" -> inTest(splitTop(value.removePrefix("(").removeSuffix(")")).map { unquote(it) })
            else -> throw pgError(400, "failed to parse filter ($op.$value)", "PGRST100")
        }
        // A null or missing column makes every comparison, in and like test false, so negated
        // forms such as not.eq or not.in keep that row; in PostgREST the SQL comparison with NULL
        // is unknown, so the row is left out.
        return { r -> test(r[col]) != negate }
    }

    private fun inTest(set: List<String>): (JsonElement?) -> Boolean = { x -> x.notNull() && set.any { compare(x!!, it) == 0 } }

    private fun JsonElement?.notNull() = this != null && this !is JsonNull

    private fun likeRegex(p: String, ci: Boolean): Regex {
        val sb = StringBuilder()
        for (ch in p) when (ch) { '%', '*' -> sb.append(".*"); '_' -> sb.append('.'); else -> sb.append(Regex.escape(ch.toString())) }
        return if (ci) Regex(sb.toString(), setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)) else Regex(sb.toString(), RegexOption.DOT_MATCHES_ALL)
    }

    /** Splits at commas outside quotes and parentheses. */
    private fun splitTop(s: String): List<String> {
        val out = mutableListOf<String>(); val cur = StringBuilder()
        var depth = 0; var quoted = false; var i = 0
        while (i < s.length) {
            val ch = s[i]
            when {
                quoted && ch == '\\' && i + 1 < s.length -> { cur.append(ch).append(s[i + 1]); i++ }
                ch == '"' -> { quoted = !quoted; cur.append(ch) }
                !quoted && ch == '(' -> { depth++; cur.append(ch) }
                !quoted && ch == ')' -> { depth--; cur.append(ch) }
                !quoted && depth == 0 && ch == ',' -> { out += cur.toString(); cur.clear() }
                else -> cur.append(ch)
            }
            i++
        }
        if (cur.isNotEmpty() || out.isNotEmpty()) out += cur.toString()
        return out
    }

    private fun unquote(s: String): String =
        if (s.length >= 2 && s.startsWith('"') && s.endsWith('"')) s.substring(1, s.length - 1).replace("\\\"", "\"").replace("\\\\", "\\") else s

    // ---- ordering ----
    private fun orderOf(spec: String): Comparator<Map<String, JsonElement>> = splitTop(spec).map { term ->
        val parts = term.split('.')
        val col = parts[0]
        val desc = "desc" in parts
        val nullsFirst = if ("nullsfirst" in parts) true else if ("nullslast" in parts) false else desc
        Comparator<Map<String, JsonElement>> { a, b ->
            val x = a[col]?.takeIf { it.notNull() }; val y = b[col]?.takeIf { it.notNull() }
            when {
                x == null && y == null -> 0
                x == null -> if (nullsFirst) -1 else 1
                y == null -> if (nullsFirst) 1 else -1
                else -> compareValues(x, y).let { if (desc) -it else it }
            }
        }
    }.reduce { a, b -> a.thenComparing(b) }

    // ---- writes ----
    private fun prefer(req: Req) = req.header("Prefer") ?: ""

    private fun insert(req: Req, table: String, def: TableDef, caller: Caller): Resp {
        val items = when (val b = req.json()) {
            is JsonArray -> b.map { it as? JsonObject ?: throw pgError(400, "array items must be objects", "PGRST102") }
            is JsonObject -> listOf(b)
            else -> throw pgError(400, "empty body", "PGRST102")
        }
        val merge = "resolution=merge-duplicates" in prefer(req)
        val ignore = "resolution=ignore-duplicates" in prefer(req)
        val pk = req.param("on_conflict")?.split(',') ?: def.pk
        val written = mutableListOf<Row>()
        for (item in items) {
            val r: Row = LinkedHashMap(item)
            if (gymOf(table, r) == null && table != "gyms" && "gym_id" !in r) caller.staffGyms.firstOrNull()?.let { r["gym_id"] = js(it) }
            if (table == "gyms" && !caller.isSuperAdmin || gymOf(table, r) !in caller.staffGyms)
                throw pgError(403, "new row violates row-level security policy for table \"$table\"", "42501")
            val existing = if (pk.all { r[it].notNull() }) db.t(table).firstOrNull { e -> pk.all { e.str(it) == r.str(it) } } else null
            if (existing != null) {
                when {
                    merge -> { existing.putAll(r); written += existing }
                    ignore -> {}
                    else -> throw pgError(409, "duplicate key value violates unique constraint \"${table}_pkey\"", "23505")
                }
                continue
            }
            if (def.pk == listOf("id") && r.str("id") == null) r["id"] = js(uuid())
            r.putIfAbsent("created_at", js(nowInstant()))
            def.defaults(db, r)
            db.t(table) += r; written += r
        }
        return written(req, 201, written)
    }

    private fun update(req: Req, table: String, def: TableDef, caller: Caller): Resp {
        val patch = req.json() as? JsonObject ?: throw pgError(400, "PATCH body must be a JSON object", "PGRST102")
        val f = filterOf(req)
        val hit = visibleRows(table, caller).filter(f)
        for (r in hit) for ((k, v) in patch) if (k !in def.pk) r[k] = v
        if (hit.isNotEmpty()) hit.forEach { it["updated_at"] = js(nowInstant()) }
        return written(req, 200, hit)
    }

    private fun delete(req: Req, table: String, caller: Caller): Resp {
        val hit = visibleRows(table, caller).filter(filterOf(req))
        db.t(table).removeAll { r -> hit.any { it === r } }
        return written(req, 200, hit)
    }

    private fun written(req: Req, status: Int, rows: List<Row>): Resp =
        if ("return=representation" in prefer(req)) jsonResp(status, JsonArray(rows.map { JsonObject(it) }))
        else noContent()

    companion object {
        private fun temporal(s: String): Instant? =
            if (s.length >= 10 && s[4] == '-' && s[7] == '-') (if (s.length == 10) parseDate(s)?.atStartOfDay(java.time.ZoneOffset.UTC)?.toInstant() else parseInstant(s)) else null

        /** Compares a stored JSON value with a filter value given as text (numbers, booleans, dates and instants by value). */
        fun compare(x: JsonElement, v: String): Int {
            val p = x as? JsonPrimitive ?: return x.toString().compareTo(v)
            if (!p.isString) {
                p.booleanOrNull?.let { b -> return b.compareTo(v.toBooleanStrictOrNull() ?: return b.toString().compareTo(v)) }
                p.doubleOrNull?.let { d -> v.toDoubleOrNull()?.let { return d.compareTo(it) } }
                return p.content.compareTo(v)
            }
            val a = temporal(p.content); val b = temporal(v)
            return if (a != null && b != null) a.compareTo(b) else p.content.compareTo(v)
        }

        fun compareValues(x: JsonElement, y: JsonElement): Int {
            val a = x as? JsonPrimitive; val b = y as? JsonPrimitive
            if (a == null || b == null) return x.toString().compareTo(y.toString())
            if (!a.isString && !b.isString) {
                a.doubleOrNull?.let { d -> b.doubleOrNull?.let { return d.compareTo(it) } }
                a.booleanOrNull?.let { d -> b.booleanOrNull?.let { return d.compareTo(it) } }
            }
            return compare(a, b.content)
        }
    }
}
