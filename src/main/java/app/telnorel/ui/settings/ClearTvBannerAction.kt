/*
 * Clears the TV banner through the repository and reports the result with a toast.
 */
package app.telnorel.ui.settings

import android.content.Context

import app.telnorel.data.GymRepository
import app.telnorel.data.friendly

internal suspend fun clearTvBannerAction(
    repository: GymRepository,
    onChanged: () -> Unit,
    context: Context,
) {
    runCatching { repository.clearTvBanner() }
        .onSuccess {
            context.toast("Notice removed")
            // onChanged runs only after a successful clear, never on failure.
            onChanged()
        }
        .onFailure { context.toast(it.friendly()) }
}
