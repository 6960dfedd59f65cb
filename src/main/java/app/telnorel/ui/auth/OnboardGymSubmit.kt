package app.telnorel.ui.auth

import app.telnorel.data.friendly
import app.telnorel.data.isNetworkError
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.functions.functions
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun onboardGymSubmit(
    supabase: SupabaseClient,
    name: String,
    gym: String,
    phone: String,
    email: String,
    city: String,
    members: String,
    done: (Boolean) -> Unit,
    error: (String) -> Unit,
    busy: (Boolean) -> Unit,
) {
    runCatching {
        supabase.functions.invoke(
            function = "sales-lead",
            body = buildJsonObject {
                put("name", name.trim())
                put("gym_name", gym.trim())
                put("phone", phone.trim())
                put("email", email.trim())
                put("city", city.trim())
                put("source", "android-app")
                // Blank or non-numeric member counts are left out rather than sent as text.
                members.toIntOrNull()?.let { put("members", it) }
            },
        )
    }.onSuccess { done(true) }
        .onFailure { e ->
            // A cancelled call (the screen left) is passed on, not shown as a failure.
            if (e is CancellationException) throw e
            // A RestException may carry a {"error":"..."} JSON body in its text;
            // show that message when present.
            val raw = (e as? RestException)?.let {
                // Null parts are dropped, so the marker may sit in any field.
                listOfNotNull(it.error, it.description, it.message).joinToString(" ")
            }
            // Network errors always get friendly(e); otherwise a body like {"error":"Gym exists"}
            // shows Gym exists, cut at the next quote.
            error(
                if (!isNetworkError(e) && raw != null && """"error":"""" in raw)
                    raw.substringAfter(""""error":"""").substringBefore("\"")
                else friendly(e),
            )
        }
    // Runs after either callback, since runCatching absorbs every failure but cancellation.
    busy(false)
}
