/*
 * Callback that stores its alert in the shared renewing state, replacing any alert held there
 * before.
 */
package app.telnorel.ui.home

import androidx.compose.runtime.MutableState

import app.telnorel.data.Alert

internal class SetRenewingAction(
    private val alert: Alert,
    private val renewing: MutableState<Alert?>,
) : () -> Unit {
    override fun invoke() {
        renewing.value = alert
    }
}
