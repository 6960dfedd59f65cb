/*
 * Saves the TV display settings from Compose state, then writes brand colors only if the primary
 * color differs case-insensitively from the gym's stored one. Both writes share one runCatching,
 * so a failure in either shows a friendly toast, while success toasts and refreshes the session.
 * busy is cleared afterward in every case.
 */
package app.telnorel.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import app.telnorel.container
import app.telnorel.data.Gym
import app.telnorel.data.GymRepository
import app.telnorel.data.friendly

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

internal suspend fun saveTvSettingsAction(
    repository: GymRepository,
    selected: SnapshotStateList<String>,
    gym: Gym,
    rotate: MutableIntState,
    tickerOn: MutableState<Boolean>,
    tickerText: MutableState<String>,
    photosOn: MutableState<Boolean>,
    primary: MutableState<String>,
    context: Context,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // Ticker text is trimmed, and blank text is sent as null, so "  " becomes null.
        repository.saveTvSettings(
            selected.toList(),
            rotate.intValue,
            tickerOn.value,
            tickerText.value.trim().ifBlank { null },
            photosOn.value,
        )
        // Push the brand color only when it actually changed.
        if (!primary.value.equals(gym.brandColors.primary, true)) {
            repository.updateGym(
                buildJsonObject {
                    putJsonObject("brand_colors") {
                        put("primary", primary.value)
                        // The accent keeps the gym's stored value and falls back to #FF6A2B only
                        // when that is null.
                        put("accent", gym.brandColors.accent ?: "#FF6A2B")
                    }
                },
            )
        }
    }.onSuccess {
        context.toast("Saved — your TV updates in a few seconds")
        context.container.session.refresh()
    }.onFailure { context.toast(it.friendly()) }
    busy.value = false
}
