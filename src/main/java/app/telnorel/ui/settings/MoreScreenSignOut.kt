/*
 * Delegates sign-out to the session repository, suspending until signOut returns.
 */
package app.telnorel.ui.settings

import app.telnorel.data.SessionRepository

suspend fun moreScreenSignOut(session: SessionRepository) {
    session.signOut()
}
