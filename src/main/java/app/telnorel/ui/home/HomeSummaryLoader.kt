/*
 * Suspend callable that forwards to the gym service's home summary request without caching.
 */
package app.telnorel.ui.home

import app.telnorel.AppContainer
import app.telnorel.data.HomeSummary

internal class HomeSummaryLoader(
    private val container: AppContainer,
) {
    /** Fetches the home summary. */
    suspend operator fun invoke(): HomeSummary = container.gym.homeSummary()
}
