/*
 * Shows a gym's attendance: a calendar, a 30-day visits chart, who is inside now and the rest of
 * today's check-ins. AttendanceScreen fetches today's check-ins and the daily totals at the same
 * time, then builds a single lazy list from both. Rows are split by one rule: a check-in with no
 * out time that was not denied counts as inside, and everything else goes in the today list.
 * SessionRow formats one check-in line. DailyBars draws one bar per daily total, scaled to the
 * busiest day.
 */
package app.telnorel.ui.home

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import app.telnorel.getContainer
import app.telnorel.core.Fmt
import app.telnorel.core.parseInstant
import app.telnorel.data.CheckInWithMember
import app.telnorel.data.DailyTotal
import app.telnorel.data.GymAccess
import app.telnorel.ui.components.LoadableContent
import app.telnorel.ui.components.MemberAvatar
import app.telnorel.ui.components.SectionHeader
import app.telnorel.ui.components.StatusChip
import app.telnorel.ui.components.rememberLoadable
import app.telnorel.ui.theme.GymColors

import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Attendance calendar, the last-30-day chart, the members currently inside
 *  and today's check-ins. Tapping a session opens that member. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttendanceScreen(gym: GymAccess, nav: NavHostController) {
    val repo = getContainer(LocalContext.current).gym
    val zone = ZoneId.of(gym.timezone)
    val loaded = rememberLoadable {
        // Both fetches run in parallel inside coroutineScope. If either one throws, the other is
        // cancelled and the exception comes out of this block.
        coroutineScope {
            val today = async { repo.todayAttendance() }
            val daily = async { repo.dailyTotals(30) }
            today.await() to daily.await()
        }
    }
    Scaffold(topBar = {
        TopAppBar(title = ComposableSingletonsAttendanceScreen.attendanceTitle, navigationIcon = {
            IconButton(onClick = { nav.popBackStack() }, content = ComposableSingletonsAttendanceScreen.backIcon)
        })
    }) { pad ->
        LoadableContent(loaded) { (rows, daily) ->
            val inside = rows.filter { it.outAt == null && !it.denied }
            LazyColumn(Modifier.padding(pad).fillMaxSize()) {
                item {
                    SectionHeader("Attendance calendar")
                    GymAttendanceCalendar(
                        gym,
                        { nav.navigate("member/$it") },
                        Modifier.padding(horizontal = 12.dp),
                    )
                }
                item {
                    SectionHeader("Last 30 days · visits per day")
                    DailyBars(daily, Modifier.padding(horizontal = 16.dp).fillMaxWidth().height(140.dp))
                    Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.Top) {
                        val first = daily.firstOrNull()
                        Text(first?.let { Fmt.shortDate(LocalDate.parse(it.day)) } ?: "",
                            Modifier.weight(1f), color = GymColors.muted, style = MaterialTheme.typography.bodySmall)
                        // Integer division drops the remainder, so totals summing to 100 over 30
                        // days show "Avg 3/day". The empty check avoids dividing by zero.
                        val avg = if (daily.isEmpty()) 0 else daily.sumOf { it.members } / daily.size
                        Text("Avg $avg/day", color = GymColors.muted, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The header always shows the count, even when it is 0. The placeholder item is
                // added only when nobody is inside.
                item { SectionHeader("Inside now · ${inside.size}") }
                if (inside.isEmpty()) item(content = ComposableSingletonsAttendanceScreen.nobodyInsideItem)
                // The "in-" and "t-" key prefixes keep LazyColumn keys distinct between the two
                // sections that both render check-in rows.
                items(inside, key = { "in-${it.id}" }) { row ->
                    SessionRow(row, zone) { nav.navigate("member/${row.memberId}") }
                }
                // This count covers every non-denied row, including the people listed under
                // "Inside now". The list below leaves those rows out, so the number can be larger
                // than the rows shown under it.
                item { SectionHeader("Today · ${rows.count { !it.denied }} check-ins") }
                items(rows.filterNot { it.outAt == null && !it.denied }, key = { "t-${it.id}" }) { row ->
                    SessionRow(row, zone) { nav.navigate("member/${row.memberId}") }
                }
            }
        }
    }
}

@Composable
private fun SessionRow(row: CheckInWithMember, zone: ZoneId, onClick: () -> Unit) {
    // Backticks are needed because `in` is a Kotlin keyword.
    val `in` = parseInstant(row.inAt)
    val out = row.outAt?.let(::parseInstant)
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MemberAvatar(row.members.name, row.members.photoPath, 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(row.members.name, fontWeight = FontWeight.SemiBold)
            Text(buildString {
                append(Fmt.time(`in`, zone))
                // The end time and duration appear only for closed, non-denied sessions. For
                // example, in 09:00 and out 10:30 gives a 1h30m duration through Fmt.duration.
                if (out != null && !row.denied) append(" – ${Fmt.time(out, zone)} · ${Fmt.duration(Duration.between(`in`, out))}")
                append(" · ${row.method}")
                if (row.autoClosed) append(" · auto-out")
            }, color = GymColors.muted, style = MaterialTheme.typography.bodySmall)
        }
        when {
            // Denied is checked first, so a denied row with no out time shows "Denied" rather than
            // "Inside".
            row.denied -> StatusChip("Denied", GymColors.denied)
            out == null -> StatusChip("Inside", GymColors.`in`)
            else -> {}
        }
    }
}

@Composable
fun DailyBars(totals: List<DailyTotal>, modifier: Modifier) {
    // The floor of 1 stops a division by zero below when every day has 0 members. In that case all
    // bars get the minimum height.
    val max = (totals.maxOfOrNull { it.members } ?: 0).coerceAtLeast(1)
    val accent = GymColors.lime
    Canvas(modifier) {
        if (totals.isEmpty()) return@Canvas
        val gap = 3.dp.toPx()
        // The gaps are taken out before the width is split between bars. For example, 30 totals on
        // a 300 px canvas with 3 px gaps give (300 − 87) / 30 = 7.1 px per bar.
        val barW = (size.width - gap * (totals.size - 1)) / totals.size
        totals.forEachIndexed { i, t ->
            val h = (size.height * t.members / max).coerceAtLeast(2f)
            drawRoundRect(
                color = if (i == totals.lastIndex) accent else accent.copy(alpha = 0.45f),
                topLeft = Offset(i * (barW + gap), size.height - h),
                size = Size(barW, h),
                cornerRadius = CornerRadius(gap),
            )
        }
    }
}
