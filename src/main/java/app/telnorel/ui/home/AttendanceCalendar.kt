/*
 * Draws a month of attendance for one gym and a bottom sheet with the members for a chosen day.
 * The calendar keeps two pieces of state, the shown month and the selected day. Changing the month
 * reloads that month's day list through the repository. Setting the selected day shows a sheet
 * that loads that day's members, filters them with chips and draws each one with DayRow. Opening a
 * member clears the selection first, so the sheet closes before the caller navigates.
 */
package app.telnorel.ui.home

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.telnorel.data.AttendanceMember
import app.telnorel.data.GymAccess
import app.telnorel.core.Fmt
import app.telnorel.core.parseInstant
import app.telnorel.container
import app.telnorel.ui.components.MemberAvatar
import app.telnorel.ui.components.rememberLoadable
import app.telnorel.ui.theme.GymColors
import java.time.Duration
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * Month-grid attendance calendar: each day shows present and absent counts
 * with a proportion bar, closed days are marked "off" and today gets a lime
 * ring. Tapping a day opens a sheet listing the members for that day.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GymAttendanceCalendar(
    gym: GymAccess,
    onOpenMember: (memberId: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val repo = context.container.gym
    // The gym's own time zone decides the starting month, which day counts as today, and the clock
    // times shown in the sheet. ZoneId.of throws if the stored id is not a valid zone.
    val zone = ZoneId.of(gym.timezone)

    // Starts on the current month in the gym's zone, not the device's. remember keeps the chosen
    // month across recompositions.
    var month by remember { mutableStateOf(YearMonth.now(zone)) }
    var selectedDay by remember { mutableStateOf<LocalDate?>(null) }

    // Keyed on month, so paging to another month starts a new load. The code below treats a null
    // value as still loading.
    val days by rememberLoadable(month) {
        repo.attendanceMonth(month)
    }
    val today = LocalDate.now(zone)

    Surface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = GymColors.surface) {
        Column(Modifier.padding(12.dp)) {
            // Month header: ‹ Month Year ›  + attendance summary.
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { month = month.minusMonths(1) }) {
                    Icon(Icons.Default.ChevronLeft, contentDescription = "Previous month")
                }
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        month.month.name.lowercase().replaceFirstChar { it.uppercase() } + " ${month.year}",
                        fontWeight = FontWeight.SemiBold,
                    )
                    val loaded = days
                    // Only days that are open and not in the future count toward the summary, so
                    // closed days and days still to come do not lower the average. If nothing has
                    // loaded, or no day qualifies, the summary line is hidden.
                    val openDays = loaded?.filter { it.open && !it.isFuture } ?: emptyList()
                    val present = openDays.sumOf { it.present }
                    val total = openDays.sumOf { it.present + it.absent }
                    if (openDays.isNotEmpty()) {
                        // Both divisions are integer divisions and round down. With present 10, 12
                        // and 14 and absent 2, 3 and 1 over three open days, the average is 36 / 3
                        // = 12 and the rate is 3600 / 42 = 85 percent.
                        val avg = present / openDays.size
                        // Open days can still have zero present and zero absent. This guard keeps
                        // the percentage from dividing by zero.
                        val pct = if (total == 0) 0 else present * 100 / total
                        Text(
                            "avg $avg present/day · $pct% attendance",
                            color = GymColors.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Next is disabled once the shown month reaches the current month in the gym's
                // zone, so the view cannot page into the future. Previous has no lower limit.
                IconButton(
                    onClick = { month = month.plusMonths(1) },
                    enabled = month < YearMonth.now(zone),
                ) {
                    Icon(Icons.Default.ChevronRight, contentDescription = "Next month")
                }
            }

            // Weekday headers
            Row {
                // Headers run Monday to Sunday, matching the lead count below, which treats Monday
                // as the first column.
                listOf("M", "T", "W", "T", "F", "S", "S").forEach {
                    Text(
                        it,
                        modifier = Modifier.weight(1f),
                        color = GymColors.muted,
                        style = MaterialTheme.typography.labelSmall,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            val loaded = days
            if (loaded == null) {
                Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                // Build the 7-column grid with leading blanks.
                val firstDow = month.atDay(1).dayOfWeek.value // Mon=1..Sun=7
                // The number of blank cells before day 1. A month that starts on Wednesday has
                // firstDow 3, so the first two cells are blank.
                val lead = firstDow - 1
                // This is a ceiling division over leading blanks plus day entries. A 31-day month
                // starting on Wednesday gives (2 + 31 + 6) / 7 = 5 rows.
                val weeks = (lead + loaded.size + 6) / 7
                for (week in 0 until weeks) {
                    Row {
                        for (col in 0 until 7) {
                            // Entry idx is drawn at grid position lead + idx, so the list is laid
                            // out in its own order starting at the first weekday's column. Leading
                            // cells get a negative idx and trailing cells get idx >= size.
                            // getOrNull turns both into empty boxes.
                            val idx = week * 7 + col - lead
                            Box(
                                Modifier
                                    .weight(1f)
                                    .aspectRatio(0.9f)
                                    .padding(2.dp),
                            ) {
                                val day = loaded.getOrNull(idx)
                                if (day != null) {
                                    // day.day must be an ISO-8601 date string, or LocalDate.parse
                                    // throws while the grid is being drawn.
                                    val date = LocalDate.parse(day.day)
                                    val total = day.present + day.absent
                                    // Every drawn cell is clickable, including closed and future
                                    // days, and a tap stores its date as the selected day.
                                    Column(
                                        Modifier
                                            .fillMaxSize()
                                            .clip(RoundedCornerShape(8.dp))
                                            .background(GymColors.surfaceHigh)
                                            .then(
                                                if (date == today) {
                                                    // Only the cell whose date equals today in the gym's
                                                    // zone gets the lime ring. Cells in other months
                                                    // shown through paging never match.
                                                    Modifier.border(2.dp, GymColors.lime, RoundedCornerShape(8.dp))
                                                } else {
                                                    Modifier
                                                },
                                            )
                                            .clickable { selectedDay = date }
                                            .padding(3.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        Text(
                                            "${date.dayOfMonth}",
                                            color = if (day.open && !day.isFuture) GymColors.text else GymColors.muted,
                                            fontWeight = FontWeight.Bold,
                                            fontSize = 12.sp,
                                        )
                                        // The closed check comes first, so a closed future day
                                        // shows "off" instead of a bare number.
                                        when {
                                            !day.open -> Text("off", color = GymColors.muted, fontSize = 9.sp)
                                            day.isFuture -> Unit // number only
                                            else -> {
                                                // The weighted spacer pushes the counts and the bar
                                                // to the bottom of the cell.
                                                Spacer(Modifier.weight(1f))
                                                // Present (green) and absent (red) counts side by side.
                                                Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                                                    Text("${day.present}", color = GymColors.`in`, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                                    Text("${day.absent}", color = GymColors.denied, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                                }
                                                // Proportion bar: green = present share, red = absent share.
                                                Spacer(Modifier.height(3.dp))
                                                // The row's red background shows wherever the green
                                                // box does not reach. With 3 present and 1 absent,
                                                // green fills three quarters of the row. With no
                                                // absences, green fills the whole row. With no
                                                // members at all, the row stays fully red.
                                                Row(
                                                    Modifier
                                                        .fillMaxWidth()
                                                        .height(3.dp)
                                                        .clip(RoundedCornerShape(2.dp))
                                                        .background(GymColors.denied.copy(alpha = 0.6f)),
                                                ) {
                                                    // Modifier.weight only accepts positive values.
                                                    // These checks skip a side whose count is zero, so a
                                                    // zero weight is never passed.
                                                    if (total > 0 && day.present > 0) {
                                                        Box(Modifier.fillMaxHeight().weight(day.present.toFloat()).background(GymColors.`in`))
                                                    }
                                                    if (total > 0 && day.absent > 0) {
                                                        Spacer(Modifier.weight(day.absent.toFloat()))
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Legend
                Row(
                    Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Legend(GymColors.`in`, "Present")
                    Legend(GymColors.denied, "Absent")
                    Text("Tap a day to see who", color = GymColors.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }

    // The sheet stays in composition for as long as a day is selected. Dismissing it clears the
    // selection, which removes the sheet and its remembered state.
    selectedDay?.let { day ->
        ModalBottomSheet(
            onDismissRequest = { selectedDay = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            // The selection is cleared before forwarding, so the sheet closes as the caller opens
            // the member.
            AttendanceDaySheet(day, zone, onOpenMember = {
                selectedDay = null
                onOpenMember(it)
            })
        }
    }
}

/**
 * Lists the members for one day. The list is loaded through the repository and can be narrowed by
 * status with filter chips. Chip counts come from the whole day, not from the filtered list.
 */
@Composable
private fun AttendanceDaySheet(
    day: LocalDate,
    zone: ZoneId,
    onOpenMember: (memberId: String) -> Unit,
) {
    val context = LocalContext.current
    val repo = context.container.gym
    // Keyed on day, so a different date triggers a new load. A null result means the list is still
    // loading.
    val people by rememberLoadable(day) { repo.attendanceDay(day) }
    // The filter is "all", "present" or "absent". It is compared directly with each row's status
    // string. It lives inside the sheet, so every newly opened sheet starts at "all".
    var filter by remember { mutableStateOf("all") }
    // Empty until the day has loaded.
    val rows = people ?: emptyList()
    // Counted from the present flag. The absent chip takes the remainder of all rows, so the three
    // chip counts always add up.
    val presentCount = rows.count { it.present }

    Column(
        Modifier
            .padding(horizontal = 16.dp)
            .navigationBarsPadding(),
    ) {
        // Passes the ISO form of the date, such as 2000-01-31, to Fmt.date for display.
        Text(Fmt.date(day.toString()), style = MaterialTheme.typography.titleLarge)
        Row(
            Modifier.padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FilterChip(selected = filter == "all", onClick = { filter = "all" }, label = { Text("All ${rows.size}") })
            FilterChip(
                selected = filter == "present",
                onClick = { filter = "present" },
                label = { Text("Present $presentCount") },
            )
            FilterChip(
                selected = filter == "absent",
                onClick = { filter = "absent" },
                label = { Text("Absent ${rows.size - presentCount}") },
            )
        }
        if (people == null) {
            Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            // A fixed height gives the lazy list bounded space inside the scrollable bottom sheet.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().height(520.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // "all" keeps every row. Any other value keeps only rows whose status string
                // equals it.
                val filtered = rows.filter { filter == "all" || it.status == filter }
                // Lazy list keys must be unique, so each member may appear only once in a day's
                // list.
                items(filtered, key = { it.memberId }) { row ->
                    DayRow(row, zone) { onOpenMember(row.memberId) }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}

/** One member's row in the day sheet: status bar, photo, name and plan,
 * each session's in/out times and the total time, or "Absent". */
@Composable
internal fun DayRow(m: AttendanceMember, zone: ZoneId, onClick: () -> Unit) {
    // Green for present and red for absent. The colour is used for the background tint, the border
    // and the side strip.
    val tint = if (m.present) GymColors.`in` else GymColors.denied
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(tint.copy(alpha = 0.10f))
            .border(0.dp, tint, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A solid strip in the status colour along the row's leading edge.
        Box(Modifier.width(5.dp).height(64.dp).background(tint))
        Spacer(Modifier.width(10.dp))
        MemberAvatar(m.name, m.photoPath, size = 40.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
            Text(m.name, fontWeight = FontWeight.SemiBold)
            // The plan name is added only when present. Code A12 with plan Basic shows "A12 ·
            // Basic", and a null plan shows just "A12".
            Text(
                "${m.code}${m.planName?.let { " · $it" } ?: ""}",
                color = GymColors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Column(Modifier.padding(end = 12.dp), horizontalAlignment = Alignment.End) {
            if (m.present) {
                // Each session gets its own line. A session with no exit time shows "inside" in
                // place of a clock time.
                m.sessions.forEach { s ->
                    val inTime = Fmt.time(parseInstant(s.inAt), zone)
                    val outTime = s.outAt?.let { Fmt.time(parseInstant(it), zone) } ?: "inside"
                    Text("$inTime – $outTime", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                }
                // The stored minutes become a Duration for formatting. For example, 95 is passed
                // to Fmt.duration as 95 minutes, and the line ends with "in the gym".
                Text(
                    Fmt.duration(Duration.ofMinutes(m.totalMinutes.toLong())) + " in the gym",
                    color = GymColors.`in`,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text("Absent", color = GymColors.denied, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Draws a rounded colour swatch next to a muted label. The calendar uses it for the present and
 * absent colours.
 */
@Composable
private fun Legend(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(10.dp).height(10.dp).clip(RoundedCornerShape(3.dp)).background(color))
        Spacer(Modifier.width(6.dp))
        Text(label, color = GymColors.muted, style = MaterialTheme.typography.bodySmall)
    }
}
