/*
 * Ends the current session through the container reached from the context.
 */
package app.telnorel.ui.auth

import android.content.Context

import app.telnorel.container

private suspend fun messageSignOut(context: Context) {
    val c = context.container
    c.session.signOut()
}
