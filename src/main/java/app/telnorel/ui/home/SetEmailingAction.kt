/*
 * Callback that puts its alert into the shared emailing state, which SendEmailAction clears after
 * sending.
 */
package app.telnorel.ui.home

import androidx.compose.runtime.MutableState

import app.telnorel.data.Alert

internal class SetEmailingAction(
    private val alert: Alert,
    private val emailing: MutableState<Alert?>,
) : () -> Unit {
    override fun invoke() {
        emailing.value = alert
    }
}
