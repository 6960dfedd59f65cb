/*
 * Saves the typed password as the session's new password and shows readable error text if that
 * fails.
 */
package app.telnorel.ui.auth

import android.content.Context

import androidx.compose.runtime.MutableState

import app.telnorel.container
import app.telnorel.data.friendly

internal suspend fun resetPasswordSubmit(
    context: Context,
    password: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val c = context.container
        c.session.setNewPassword(password.value)
    } catch (t: Throwable) {
        error.value = friendly(t)
    }
    // Cleared whether or not the update failed, so the form is usable again.
    busy.value = false
}
