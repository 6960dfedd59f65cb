package app.telnorel.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.postgrest.postgrest
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.launch

/**
 * Single source of truth for *who you are and where you are*, exposed as [state].
 * Sign-in is picked up through the session status; password reset and gym switching
 * end by calling [refresh].
 */
class SessionRepository(
    private val supabase: SupabaseClient,
    private val prefs: Prefs,
    scope: CoroutineScope,
) {
    private val _state = MutableStateFlow<AppState>(AppState.Loading)
    val state: StateFlow<AppState> = _state.asStateFlow()

    /** The currently-selected gym, or null when there is no gym context (super-admin platform view). */
    val currentGym: GymAccess?
        get() = (_state.value as? AppState.Ready)?.gym

    /** The gym every gym-scoped read/write must carry. Throws when called with none selected. */
    val gymId: String
        get() = currentGym?.gymId ?: error("No gym selected")

    init {
        scope.launch {
            // Only react when the kind of status or the signed-in user actually changes.
            supabase.auth.sessionStatus
                .distinctUntilChangedBy { it::class to (it as? SessionStatus.Authenticated)?.session?.user?.id }
                .collect { status ->
                    when (status) {
                        // A failure refresh() rethrows shows with Retry and Sign out, and this
                        // collector keeps running for later sign-ins and sign-outs.
                        is SessionStatus.Authenticated -> try { refresh() } catch (e: Exception) {
                            if (e is CancellationException) throw e
                            _state.value = AppState.Offline(e.friendly())
                        }
                        is SessionStatus.NotAuthenticated -> _state.value = AppState.SignedOut
                        // A failed refresh only matters while nothing has been shown yet.
                        is SessionStatus.RefreshFailure -> {
                            if (_state.value is AppState.Loading) {
                                _state.value = AppState.Offline("Can't reach the server. Check your connection.")
                            }
                        }
                        // State stays Loading until a definite status arrives.
                        SessionStatus.Initializing -> {}
                    }
                }
        }
    }

    /**
     * Re-read the context and decide which state we're in. A network failure becomes
     * [AppState.Offline]; any other failure is rethrown.
     */
    suspend fun refresh() {
        val context = try {
            supabase.postgrest.rpc("my_context").decodeAs<MyContext>()
        } catch (e: Exception) {
            when {
                e.isNetworkError() -> _state.value = AppState.Offline(e.friendly())
                else -> throw e
            }
            // The catch must leave the function here, since context has no value on this path.
            return
        }
        val remembered = prefs.selectedGym()
        // A remembered gym the user no longer belongs to falls back to the first gym; an empty
        // list leaves gym null.
        val gym = context.gyms.find { it.gymId == remembered } ?: context.gyms.firstOrNull()

        // Order matters. Expired before reset-required: an expired temp password must not
        // lead to the "create a new password" form.
        _state.value = when {
            gym?.tempPasswordExpired == true -> AppState.TempPasswordExpired(context)
            gym?.mustResetPassword == true -> AppState.NeedsPasswordReset(context)
            // A super-admin with no gym is not stopped here and reaches Ready with a null gym.
            gym == null && !context.isSuperAdmin -> AppState.NoAccess(context)
            // A user assigned to a suspended gym must be shown a message, not left to fail on every call.
            gym?.status == "suspended" -> AppState.NoAccess(context)
            else -> AppState.Ready(context, gym)
        }
    }

    suspend fun signIn(email: String, password: String) {
        // Only the email is trimmed; spaces in the password are kept as typed.
        supabase.auth.signInWith(Email) { this.email = email.trim(); this.password = password }
    }

    suspend fun setNewPassword(password: String) {
        supabase.auth.updateUser { this.password = password }
        // Without this mustResetPassword stays true and refresh() below routes straight back
        // to the reset screen.
        supabase.postgrest.rpc("complete_password_reset")
        refresh()
    }

    suspend fun switchGym(gymId: String) {
        // Saved before the refresh so refresh() picks it up; an id not in the user's gyms falls
        // back to the first gym.
        prefs.setSelectedGym(gymId)
        refresh()
    }

    suspend fun signOut() {
        // A failed server sign-out clears the local session instead, so the stored gym and the
        // state are still cleared and the user is signed out locally.
        runCatching { supabase.auth.signOut() }.onFailure { supabase.auth.clearSession() }
        prefs.clear()
        _state.value = AppState.SignedOut
    }
}
