/*
 * Signs the session out via the context's app container.
 */
package app.telnorel.ui.auth

import android.content.Context

import app.telnorel.container

private suspend fun resetPasswordSignOut(context: Context) {
    val c = context.container
    c.session.signOut()
}
