/*
 * Checks the owner's attendance screen against the seeded backend: today's check-ins with who is
 * inside now, the 30-day chart, the month calendar and its arrows, and a day's present/absent list
 * whose rows open a member. It relies on HomeTest's tall screen and its exact-texts matcher.
 */
package app.telnorel.home

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import app.telnorel.Accounts
import app.telnorel.core.Fmt
import org.junit.Test
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

class AttendanceTest : HomeTest() {
    /**
     * Builds the calendar header the screen shows: MARCH becomes "March", followed by a space and
     * the year.
     */
    private fun title(m: YearMonth) = m.month.name.lowercase().replaceFirstChar { it.uppercase() } + " ${m.year}"

    @Test
    fun attendanceShowsTodayTheChartTheMonthAndADaysPeople() {
        launch(Accounts.owner)
        waitFor("Checked in today").performClick()
        // Today's check-ins, with who is inside now.
        waitFor("Inside now · 1")
        compose.onNode(hasText("Rahul Verma") and hasText("Inside")).assertExists()
        node("Today · 2 check-ins").assertExists()
        node("Arjun Mehta").assertExists()
        compose.onNode(hasText("Vikram Singh") and hasText("Denied")).assertExists()
        // 37 member-visits over the last 30 days.
        node("Avg 1/day").assertExists()
        node(Fmt.shortDate(LocalDate.now().minusDays(29))).assertExists()

        // The month calendar: › stops at this month.
        val month = YearMonth.now()
        waitFor(title(month))
        // Kept as a handle so the same arrow can be checked again after moving back and forward.
        val next = compose.onNodeWithContentDescription("Next month").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Previous month").performClick()
        waitFor(title(month.minusMonths(1)))
        next.assertIsEnabled().performClick()
        waitFor(title(month))
        next.assertIsNotEnabled()
        node("Attendance").assertExists()

        // Today's cell: 2 present, 6 of the 8 members with a running plan absent (Sunday is closed).
        val today = LocalDate.now()
        val day = today.dayOfMonth.toString()
        // texts matches a cell's merged texts exactly, so a Sunday cell must read only the day
        // number and "off", and any other day's cell the day number, 2 and 6.
        val cell = if (today.dayOfWeek == DayOfWeek.SUNDAY) texts(day, "off") else texts(day, "2", "6")
        // Waits for the clickable cell itself, because onNode fails at once if the cell isn't
        // composed yet.
        compose.waitUntil(15_000) { compose.onAllNodes(cell and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(cell and hasClickAction()).performClick()

        // The day's present/absent list; a row opens the member.
        waitFor(Fmt.date(today.toString()))
        waitFor("All 8"); node("Present 2").assertExists()
        node("Absent 6").performClick()
        compose.onNode(hasText("Sneha Iyer") and hasText("Absent")).assertExists()
        node("1001 · Quarterly").assertDoesNotExist()
        node("Present 2").performClick()
        waitFor("1002 · Monthly").performClick()
        // Tapping a present member's row leaves the attendance screen, so its "Inside now" heading
        // disappears.
        gone("Inside now · 1")
        node("Present 2").assertDoesNotExist()
    }
}
