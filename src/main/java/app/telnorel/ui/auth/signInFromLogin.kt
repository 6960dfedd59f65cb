/*
 * Signs in with the typed email and password and reports a failure as readable text in the error
 * state.
 */
package app.telnorel.ui.auth

import androidx.compose.runtime.MutableState

import app.telnorel.data.SessionRepository
import app.telnorel.data.friendly

internal suspend fun signInFromLogin(
    session: SessionRepository,
    email: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        session.signIn(email.value, password.value)
        // Success: no error shown.
    } catch (t: Throwable) {
        error.value = friendly(t)
    }
    // Reset on both success and failure, so the form re-enables either way.
    busy.value = false
}
