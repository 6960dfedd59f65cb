package app.telnorel.data

import app.telnorel.BuildConfig
import io.github.jan.supabase.auth.exception.AuthRestException
import io.github.jan.supabase.exceptions.RestException
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** JSON as the backend writes it: keys the app does not know are skipped. */
val appJson = Json { ignoreUnknownKeys = true }

/** True when the build was given both SUPABASE_URL and SUPABASE_ANON_KEY (secrets.properties). */
fun isBackendConfigured(): Boolean =
    BuildConfig.SUPABASE_URL.isNotBlank() && BuildConfig.SUPABASE_ANON_KEY.isNotBlank()

/** True when the backend could not be reached at all (no network, refused, timed out). */
fun isNetworkError(t: Throwable): Boolean = generateSequence(t) { it.cause }.any { it is IOException }

@JvmName("isNetworkErrorOf")
fun Throwable.isNetworkError(): Boolean = isNetworkError(this)

/** The message a person sees for a failure: the backend's own words where it gave some. */
fun friendly(t: Throwable): String = when {
    isNetworkError(t) -> "Can't reach the server. Check your connection."
    t is AuthRestException -> t.errorDescription
    // An edge function's error is its raw body, e.g. {"error":"…"}.
    t is RestException -> runCatching {
        appJson.parseToJsonElement(t.error).jsonObject.let { it["error"] ?: it["message"] ?: it["msg"] }!!.jsonPrimitive.content
    }.getOrDefault(t.error)
    else -> t.message ?: "Something went wrong"
}

@JvmName("friendlyOf")
fun Throwable.friendly(): String = friendly(this)
