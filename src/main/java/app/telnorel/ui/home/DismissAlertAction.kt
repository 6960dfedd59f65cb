/*
 * Callback that dismisses one alert through the gym service on a launched coroutine.
 */
package app.telnorel.ui.home

import app.telnorel.AppContainer
import app.telnorel.data.Alert
import app.telnorel.ui.components.Loadable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DismissAlertAction(
    private val scope: CoroutineScope,
    private val data: Loadable<TodayData?>,
    private val container: AppContainer,
    private val alert: Alert,
) : () -> Unit {
    override fun invoke() {
        // Persists the dismissal, then reloads the data.
        scope.launch {
            // Failures are caught, so the reload still runs whether or not the dismissal
            // succeeded.
            runCatching { container.gym.dismissAlert(alert.memberId, alert.kind) }
            data.reload()
        }
    }
}
