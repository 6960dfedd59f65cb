/*
 * Collects the gym settings form state into one JSON object, sends it through
 * container.gym.updateGym and then refreshes the session. Both calls run inside runCatching, so an
 * exception from either skips navigation and shows a long toast with friendly(it). On success the
 * screen pops off the back stack. The busy flag is cleared last in every case.
 */
package app.telnorel.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.navigation.NavHostController
import app.telnorel.AppContainer
import app.telnorel.data.DayHours
import app.telnorel.data.friendly
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

// Saves the gym settings and the hours for each day, refreshes the session and
// goes back.
suspend fun gymSettingsSave(
    container: AppContainer,
    name: MutableState<String>, phone: MutableState<String>,
    email: MutableState<String>, address: MutableState<String>,
    mapUrl: MutableState<String>, rules: MutableState<String>,
    mode: MutableState<String>, inactive: MutableIntState,
    autoEmail: MutableState<Boolean>,
    hourMap: SnapshotStateMap<String, DayHours?>,
    nav: NavHostController, context: Context, busy: MutableState<Boolean>,
) {
    runCatching {
        container.gym.updateGym(buildJsonObject {
            // The name is trimmed but sent even when blank, while the optional text fields below
            // turn blank input into JSON null.
            put("name", name.value.trim())
            put("phone", phone.value.trim().ifBlank { null })
            put("email", email.value.trim().ifBlank { null })
            put("address", address.value.trim().ifBlank { null })
            put("map_url", mapUrl.value.trim().ifBlank { null })
            put("house_rules", rules.value.trim().ifBlank { null })
            put("checkin_mode", mode.value)
            put("inactive_days", inactive.intValue)
            put("auto_inactivity_email", autoEmail.value)
            putJsonObject("hours") {
                // Every key in weekdays gets an entry, so a closed day (null in hourMap) is sent
                // as an explicit null rather than left out.
                weekdays.forEach { (key, _) ->
                    val day = hourMap[key]
                    if (day == null) {
                        put(key, JsonNull)
                    } else {
                        putJsonObject(key) {
                            // "open"/"close" = the whole span of the day (first
                            // and last window).
                            put("open", day.allSlots.first().open)
                            // With windows opening at 6 and 16 and closing at 12 and 22, this
                            // gives open 6 and close 22. An empty allSlots makes first() throw,
                            // which ends in the toast.
                            put("close", day.allSlots.last().close)
                            putJsonArray("slots") {
                                day.allSlots.forEach { slot ->
                                    addJsonObject {
                                        put("open", slot.open)
                                        put("close", slot.close)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })
        // Runs only after updateGym has returned without throwing.
        container.session.refresh()
    }.onSuccess { nav.popBackStack() }
        .onFailure { Toast.makeText(context, friendly(it), Toast.LENGTH_LONG).show() }
    busy.value = false
}
