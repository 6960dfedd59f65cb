/*
 * Calls the given suspending action directly, letting any exception reach the caller.
 */
package app.telnorel.ui.members

suspend fun runAction(action: suspend () -> Unit) = action()
