package app.telnorel

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import app.telnorel.data.AdminRepository
import app.telnorel.data.GymRepository
import app.telnorel.data.OfflineQueue
import app.telnorel.data.Prefs
import app.telnorel.data.ScanRepository
import app.telnorel.data.SessionRepository
import app.telnorel.data.appJson
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.SessionManager
import io.github.jan.supabase.auth.user.UserSession
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.functions.Functions
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.serializer.KotlinXSerializer
import io.github.jan.supabase.storage.Storage
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class App : Application(), Configuration.Provider {
    val container by lazy { AppContainer(this) }

    // WorkManager starts on demand from here: no androidx.startup initializer is merged in.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}

/** The app's single set of services, created once by [App]. */
class AppContainer(context: Context) {
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val supabase = createSupabaseClient(BuildConfig.SUPABASE_URL, BuildConfig.SUPABASE_ANON_KEY) {
        httpEngine = OkHttp.create()
        defaultSerializer = KotlinXSerializer(appJson)
        install(Auth) {
            sessionManager = PrefsSessionManager(context)
            codeVerifierCache = MemoryCodeVerifierCache()
        }
        install(Postgrest)
        install(Storage)
        install(Functions)
    }
    val prefs = Prefs(context)
    val session = SessionRepository(supabase, prefs, appScope)
    val gym = GymRepository(supabase, session)
    val admin = AdminRepository(supabase)
    val scans = ScanRepository(supabase, OfflineQueue(context))
}

/** Keeps the signed-in session in the app's SharedPreferences, as on Android. */
private class PrefsSessionManager(context: Context) : SessionManager {
    private val store = context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    override suspend fun saveSession(session: UserSession) {
        store.edit().putString("session", appJson.encodeToString(UserSession.serializer(), session)).apply()
    }

    override suspend fun loadSession(): UserSession? =
        store.getString("session", null)?.let { runCatching { appJson.decodeFromString(UserSession.serializer(), it) }.getOrNull() }

    override suspend fun deleteSession() {
        store.edit().remove("session").apply()
    }
}

fun getContainer(context: Context): AppContainer = (context.applicationContext as App).container

@JvmName("containerOf")
fun Context.getContainer(): AppContainer = getContainer(this)

@get:JvmName("containerProperty")
val Context.container: AppContainer get() = getContainer(this)
