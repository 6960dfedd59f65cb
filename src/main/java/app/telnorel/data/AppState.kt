package app.telnorel.data

/**
 * The top-level state of the app.
 */
sealed interface AppState {
    data object Loading : AppState

    data class Offline(val message: String) : AppState

    data object SignedOut : AppState

    data class NeedsPasswordReset(val context: MyContext) : AppState

    data class TempPasswordExpired(val context: MyContext) : AppState

    data class NoAccess(val context: MyContext) : AppState

    /** gym may be null; with no gym, a Super Admin is in admin-only mode. */
    data class Ready(val context: MyContext, val gym: GymAccess?) : AppState {
        /**
         * False whenever a gym is set, and also when gym is null but the user is not a Super
         * Admin.
         */
        val isAdminOnly: Boolean get() = gym == null && context.isSuperAdmin
    }
}
