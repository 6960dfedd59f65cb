/*
 * Fetches the gym's alerts through the container when invoked.
 */
package app.telnorel.ui.home

import app.telnorel.AppContainer
import app.telnorel.data.Alert

class TodayAlertsBlock(private val container: AppContainer) {
    suspend operator fun invoke(): List<Alert> = container.gym.alerts()
}
