package app.telnorel.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.from
import io.ktor.http.Headers
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class GymRepository(private val supabase: SupabaseClient) {
    /**
     * Expects a config row for the gym; first() throws NoSuchElementException when none exists.
     */
    suspend fun scoreConfig(): ScoreConfig =
        supabase.from("score_config").select { filter { eq("gym_id", getGymId()) } }.decodeList<ScoreConfig>().first()

    suspend fun updateScoreConfig(weeklyTarget: Int, restDays: Int) {
        supabase.from("score_config").update(
            buildJsonObject { put("weekly_target", weeklyTarget); put("rest_days_allowed", restDays) },
        ) {
            filter { eq("gym_id", getGymId()) }
        }
    }

    /**
     * As with scoreConfig, first() throws when the gym has no tv_settings row.
     */
    suspend fun tvSettings(): TvSettings =
        supabase.from("tv_settings").select { filter { eq("gym_id", getGymId()) } }.decodeList<TvSettings>().first()

    suspend fun saveTvSettings(
        playlist: List<String>, rotateSeconds: Int, tickerEnabled: Boolean, tickerText: String?, showPhotos: Boolean,
    ) {
        supabase.from("tv_settings").update(
            buildJsonObject {
                // An empty playlist stores an empty array, and the template then falls back to
                // "arena".
                put("playlist", JsonArray(playlist.map { JsonPrimitive(it) }))
                // The first playlist entry doubles as the active template.
                put("template", playlist.firstOrNull() ?: "arena")
                put("rotate_seconds", rotateSeconds); put("ticker_enabled", tickerEnabled)
                // A null tickerText is written as JSON null, clearing the column. showPhotos is
                // stored under show_avatars.
                put("ticker_text", tickerText); put("show_avatars", showPhotos)
            },
        ) { filter { eq("gym_id", getGymId()) } }
    }

    suspend fun revokeScanners() {
        supabase.functions.invoke(
            "scanner-device",
            body = buildJsonObject { put("gym_id", getGymId()); put("action", "revoke") },
            headers = Headers.Empty,
        )
    }
}
