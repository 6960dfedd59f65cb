// Stands in for a Supabase backend: its Auth server (GoTrue) at /auth/v1 — password sign-in, token
// refresh, the user, password change, sign-out — with opaque random tokens, and the caller checks
// (who is signed in, which gyms they reach, in which role) that row-level security does on the real one.
package stubs.backend

import kotlinx.serialization.json.JsonObject
import java.time.Duration
import java.time.Instant

/** Who is calling: null user = the anon key. */
class Caller(val user: Row?, private val db: Db) {
    val id: String? get() = user?.str("id")
    val isSuperAdmin get() = user?.bool("is_super_admin") == true
    private val roles get() = id?.let { db.roles(it) } ?: emptyList()
    fun role(gymId: String?): String? = roles.firstOrNull { it.str("gym_id") == gymId }?.str("role")
    /** Every gym role is a scanner role: this login may only check members in. */
    val isScannerOnly get() = !isSuperAdmin && roles.isNotEmpty() && roles.all { it.str("role") == "scanner" }
    /** Gyms whose data this caller may read and write (staff roles; a super admin reaches all). */
    val staffGyms: Set<String>
        get() = if (isSuperAdmin) db.t("gyms").mapNotNull { it.str("id") }.toSet()
        else roles.filter { it.str("role") != "scanner" }.mapNotNull { it.str("gym_id") }.toSet()
    /** Gyms the caller may check members in at (staff and scanner roles). */
    val scanGyms: Set<String> get() = staffGyms + roles.mapNotNull { it.str("gym_id") }

    fun requireUser(): Caller = also { if (user == null) throw pgError(401, "permission denied: sign in first", "42501") }
    fun requireStaff(gymId: String?): String {
        requireUser()
        if (gymId == null || db.gym(gymId) == null) throw pgError(404, "Gym not found", "P0002")
        if (gymId !in staffGyms) throw pgError(403, "permission denied for gym $gymId", "42501")
        return gymId
    }
}

class Auth(private val db: Db) {
    private fun authError(status: Int, code: String, msg: String) =
        ApiError(status, obj("code" to status, "error_code" to code, "msg" to msg))

    /**
     * The settings route answers the same fixed flags every time, whereas GoTrue reports its own
     * server configuration.
     */
    fun handle(req: Req, path: String): Resp = when (path) {
        "token" -> token(req)
        "user" -> when (req.method) {
            "GET" -> jsonResp(200, userJson(userFromToken(req)))
            "PUT" -> updateUser(req)
            else -> throw authError(405, "method_not_allowed", "Method not allowed")
        }
        "logout" -> logout(req)
        "settings" -> jsonResp(200, obj("external" to mapOf("email" to true), "disable_signup" to true, "mailer_autoconfirm" to true))
        else -> throw authError(404, "not_found", "No auth route $path")
    }

    private fun token(req: Req): Resp {
        val body = req.jsonObject()
        return when (req.param("grant_type")) {
            "password" -> {
                val email = body.str("email") ?: ""
                val user = db.userByEmail(email)
                // Passwords are compared as stored plain text here; GoTrue stores bcrypt hashes
                // and checks against those.
                if (user == null || user.str("password") != body.str("password"))
                    throw authError(400, "invalid_credentials", "Invalid login credentials")
                if (user.bool("disabled")) throw authError(400, "user_banned", "User is banned")
                user["last_sign_in_at"] = js(nowInstant())
                jsonResp(200, session(user))
            }
            "refresh_token" -> {
                val uid = db.refreshTokens.remove(body.str("refresh_token") ?: "")
                val user = db.user(uid)?.takeIf { !it.bool("disabled") }
                    ?: throw authError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                jsonResp(200, session(user))
            }
            else -> throw authError(400, "validation_failed", "Unsupported grant_type")
        }
    }

    private fun session(user: Row): JsonObject {
        val access = "sb-" + randomToken(40)
        val refresh = randomToken(32)
        val expiresIn = System.getProperty("standin.expiresIn")?.toLongOrNull() ?: 3600L
        val expiresAt = Instant.now().plusSeconds(expiresIn)
        db.sessions[access] = user.str("id")!! to expiresAt
        db.refreshTokens[refresh] = user.str("id")!!
        return obj(
            "access_token" to access, "token_type" to "bearer", "expires_in" to expiresIn,
            "expires_at" to expiresAt.epochSecond, "refresh_token" to refresh, "user" to userJson(user),
        )
    }

    fun userJson(u: Row): JsonObject = obj(
        "id" to u.str("id"), "aud" to "authenticated", "role" to "authenticated", "email" to u.str("email"),
        "email_confirmed_at" to (u.str("created_at") ?: "2024-01-01T00:00:00Z"), "phone" to "",
        "confirmed_at" to (u.str("created_at") ?: "2024-01-01T00:00:00Z"), "last_sign_in_at" to u.str("last_sign_in_at"),
        "app_metadata" to mapOf("provider" to "email", "providers" to listOf("email")),
        "user_metadata" to mapOf("name" to u.str("name")),
        "identities" to emptyList<Any>(),
        "created_at" to (u.str("created_at") ?: "2024-01-01T00:00:00Z"), "updated_at" to (u.str("updated_at") ?: u.str("created_at") ?: "2024-01-01T00:00:00Z"),
    )

    private fun updateUser(req: Req): Resp {
        val user = userFromToken(req)
        val body = req.jsonObject()
        body.str("password")?.let { pw ->
            if (pw.length < 6) throw authError(422, "weak_password", "Password should be at least 6 characters.")
            if (pw == user.str("password")) throw authError(422, "same_password", "New password should be different from the old password.")
            user["password"] = js(pw)
        }
        body.str("email")?.let { user["email"] = js(it) }
        user["updated_at"] = js(nowInstant())
        return jsonResp(200, userJson(user))
    }

    private fun logout(req: Req): Resp {
        val token = bearer(req) ?: return noContent()
        val s = db.sessions[token] ?: return noContent()
        when (req.param("scope")) {
            "global" -> db.revokeSessions(s.first)
            "others" -> { db.revokeSessions(s.first); db.sessions[token] = s }
            else -> db.sessions.remove(token)
        }
        return noContent()
    }

    private fun bearer(req: Req): String? =
        req.header("Authorization")?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()

    private fun userFromToken(req: Req): Row {
        val s = db.sessions[bearer(req) ?: ""]
        if (s == null || s.second.isBefore(Instant.now())) throw authError(401, "bad_jwt", "invalid JWT: unable to parse or verify signature, token is expired or revoked")
        return db.user(s.first) ?: throw authError(404, "user_not_found", "User not found")
    }

    /** The caller of a rest/rpc/storage/functions request: anon (no token, or the anon key) or a live session; else 401. */
    fun caller(req: Req): Caller {
        val token = bearer(req)
        // Any bearer equal to the apikey header, or to the fixed anon string, counts as anon with
        // no signature check; Supabase verifies the JWT's signature and role.
        if (token == null || token == req.header("apikey") || token == "stand-in-anon-key") return Caller(null, db)
        val s = db.sessions[token] ?: throw pgError(401, "JWT is invalid or has been revoked", "PGRST301")
        if (s.second.isBefore(Instant.now())) throw pgError(401, "JWT expired", "PGRST301")
        val user = db.user(s.first)?.takeIf { !it.bool("disabled") } ?: throw pgError(401, "User no longer exists", "PGRST301")
        return Caller(user, db)
    }

    /** Sets a temporary password that must be changed within 72 hours; signs the user out everywhere. */
    fun setTempPassword(user: Row): String {
        val pw = randomToken(4, "ABCDEFGHJKLMNPQRSTUVWXYZ") + "-" + randomToken(6, "abcdefghijkmnpqrstuvwxyz23456789")
        user["password"] = js(pw)
        user["must_reset_password"] = js(true)
        user["temp_password_set_at"] = js(nowInstant())
        db.revokeSessions(user.str("id")!!)
        return pw
    }

    /** temp_password_expired: a temporary password (must_reset) set over 72 hours ago. */
    fun tempExpired(user: Row): Boolean = user.bool("must_reset_password") &&
        user.instant("temp_password_set_at")?.let { Duration.between(it, Instant.now()) > Duration.ofHours(72) } == true
}
