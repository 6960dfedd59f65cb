/*
 * Rotates the TV key, stores the returned key in tvKey, then re-reads the gym to update tvCode.
 */
package app.telnorel.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import app.telnorel.data.GymRepository
import app.telnorel.data.friendly

internal suspend fun rotateTvKeyAction(
    repository: GymRepository,
    tvKey: MutableState<String>,
    tvCode: MutableState<String>,
    context: Context,
) {
    runCatching { repository.rotateTvKey() }
        .onSuccess { fresh ->
            tvKey.value = fresh
            // Re-read the gym to pick up its current TV code.
            runCatching { repository.gym() }.onSuccess { gym -> tvCode.value = gym.tvCode }
            // This toast shows even if the gym re-read fails, and tvCode then keeps its old value.
            context.toast("New link ready")
        }
        .onFailure { context.toast(it.friendly()) }
}
