/*
 * Fetches TV settings and gym at once, combining both into TvData.
 */
package app.telnorel.ui.settings

import app.telnorel.data.GymRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadTvData(repo: GymRepository): TvData {
    val settingsDeferred = async { repo.tvSettings() }
    val gymDeferred = async { repo.gym() }
    // Both requests are already running, so awaiting them in turn doesn't serialise them.
    return TvData(settingsDeferred.await(), gymDeferred.await())
}
