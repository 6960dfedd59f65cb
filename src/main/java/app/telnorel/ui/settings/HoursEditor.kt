/*
 * Edits weekly opening hours, where the shared SnapshotStateMap is both the source each day's card
 * renders from and the place every edit writes a new DayHours back to, so any change recomposes
 * the cards. A null or missing entry means the day is closed. Time chips open the platform
 * TimePickerDialog and hand back "HH:mm" strings, which clock12 turns into display text.
 */
package app.telnorel.ui.settings

import android.app.TimePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.telnorel.data.DayHours
import app.telnorel.data.HourSlot
import app.telnorel.ui.theme.GymColors

/**
 * Limit on time windows per day; the "Add evening" chip is hidden once a day reaches it.
 */
private const val MAX_SLOTS = 2
/**
 * Default windows a day gets when its switch is turned on.
 */
private val MORNING = HourSlot("05:30", "10:30")
private val EVENING = HourSlot("16:00", "22:00")

/** "17:00" -> "5 pm" (minutes shown only when not :00). */
fun clock12(t: String): String {
    // Fields that are not numbers become 0, so "17:05" gives h=17, m=5.
    val (h, m) = t.split(":").map { it.toIntOrNull() ?: 0 }
    // Hours 0 and 12 both show as 12, and 17 becomes 5; taking % 24 first makes "24:00" read as 12
    // am.
    val h12 = (h % 24).let { if (it % 12 == 0) 12 else it % 12 }
    val ap = if (h % 24 < 12) "am" else "pm"
    // For example, "09:00" gives "9 am" and "17:05" gives "5:05 pm".
    return if (m == 0) "$h12 $ap" else "$h12:${m.toString().padStart(2, '0')} $ap"
}

/** Per-day hours with open/close time pickers and up to 2 time windows (morning + evening). */
@Composable
fun HoursEditor(days: List<Pair<String, String>>, hours: SnapshotStateMap<String, DayHours?>) {
    // Each pair is a map key and its display label; the first pair is the source for "Apply to all
    // days".
    days.forEachIndexed { dayIdx, (day, label) ->
        val slots = hours[day]?.allSlots ?: emptyList()
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(GymColors.surface)
                .border(1.dp, GymColors.outline, RoundedCornerShape(16.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                if (slots.isEmpty()) Text("Closed", color = GymColors.muted, fontSize = 14.sp, modifier = Modifier.padding(end = 10.dp))
                // Turning a day on always resets it to the two default windows, and turning it off
                // stores null.
                Switch(slots.isNotEmpty(), { on ->
                    hours[day] = if (on) DayHours.of(listOf(MORNING, EVENING)) else null
                })
            }
            slots.forEachIndexed { i, slot ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 6.dp)) {
                    // With two windows, the first is labelled MORNING and the second EVENING; a
                    // single window is labelled OPEN.
                    Text(
                        if (slots.size > 1) (if (i == 0) "MORNING" else "EVENING") else "OPEN",
                        color = GymColors.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        letterSpacing = 0.8.sp, modifier = Modifier.width(70.dp),
                    )
                    // After an open time changes, slots are re-sorted by open; zero-padded "HH:mm"
                    // strings sort in time order, so the earlier window stays first and keeps the
                    // MORNING label.
                    TimeChip(slot.open) { t -> hours[day] = DayHours.of(slots.mapIndexed { j, s -> if (j == i) s.copy(open = t) else s }.sortedBy { it.open }) }
                    Text("\u2013", color = GymColors.muted, modifier = Modifier.padding(horizontal = 6.dp))
                    // No re-sort is needed here because the slot order depends only on open times.
                    TimeChip(slot.close) { t -> hours[day] = DayHours.of(slots.mapIndexed { j, s -> if (j == i) s.copy(close = t) else s }) }
                    Spacer(Modifier.weight(1f))
                    // Removal is offered only when more than one window exists; the switch is how
                    // a day is closed.
                    if (slots.size > 1) IconButton({ hours[day] = DayHours.of(slots.filterIndexed { j, _ -> j != i }) }, modifier = Modifier.size(36.dp)) { Icon(Icons.Filled.Close, contentDescription = null, tint = GymColors.muted) }
                }
            }
            // The row appears when a window can still be added, or on the first day so it can show
            // "Apply to all days".
            if (slots.isNotEmpty() && (slots.size < MAX_SLOTS || dayIdx == 0)) {
                Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    if (slots.size < MAX_SLOTS) {
                        // A second shift starts at the first one's close when that is later than the usual evening start.
                        val evening = if (slots.last().close > EVENING.open) HourSlot(slots.last().close, "23:00") else EVENING
                        AssistChip({ hours[day] = DayHours.of(slots + evening) }, { Text("Add evening") }, leadingIcon = { Icon(Icons.Filled.Add, null) })
                    }
                    if (dayIdx == 0) {
                        // Copies the first day's windows to every day that is currently open;
                        // closed days stay closed.
                        AssistChip({ days.forEach { (d, _) -> if (hours[d] != null) hours[d] = DayHours.of(slots) } },
                            { Text("Apply to all days") }, leadingIcon = { Icon(Icons.Filled.ContentCopy, null) })
                    }
                }
            }
        }
    }
}

@Composable
private fun TimeChip(value: String, onPick: (String) -> Unit) {
    val ctx = LocalContext.current
    val (h, m) = value.split(":").map { it.toIntOrNull() ?: 0 }
    Text(clock12(value), fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp)).background(GymColors.surfaceHigh)
            .clickable {
                // The false argument asks for 12-hour mode; the "%02d" padding keeps the returned
                // strings sortable.
                TimePickerDialog(ctx, { _, hh, mm -> onPick("%02d:%02d".format(hh, mm)) }, h % 24, m, false).show()
            }
            .padding(horizontal = 12.dp, vertical = 8.dp))
}
