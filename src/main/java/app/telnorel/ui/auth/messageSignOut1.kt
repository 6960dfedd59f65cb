/*
 * Signs out the session held by the context's app container.
 */
package app.telnorel.ui.auth

import android.content.Context

import app.telnorel.container

private suspend fun messageSignOut(context: Context) {
    val c = context.container
    c.session.signOut()
}
