/*
 * Exercises Arjun's profile: header, stats, pass sharing, the month view, reissuing the pass,
 * manual check-in, voiding, and edits from the More menu, then a refused check-in for an expired
 * member. Screen text is built from Fmt and backend values so it matches what the profile formats.
 * Dates use Asia/Kolkata, the zone today is taken in here.
 */
package app.telnorel.members

import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.telnorel.core.Fmt
import app.telnorel.data.ScanOutcome
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MemberProfileTest : MemberSteps() {
    /**
     * A getter, so every use reads the current date again in that zone rather than the machine's
     * default zone.
     */
    private val today get() = LocalDate.now(ZoneId.of("Asia/Kolkata"))

    private fun menu(item: String) {
        compose.onNodeWithContentDescription("More").performClick()
        waitFor(item).performClick()
    }

    @Test
    fun showsOverviewPaymentsMessagesPassAndTheMonth() {
        openProfile("Arjun Mehta")
        val m = backend { repo.member("m-active-1") }
        waitFor("Quarterly · until ${Fmt.date(m.endDate!!)} · ${Fmt.daysLeft(m.daysLeft)}")
        waitFor("Day streak"); waitFor(m.streak.toString())
        waitFor("Visits"); waitFor(m.visitsTotal.toString())
        // The membership period shown starts 40 days before today in the seeded data.
        waitFor("${Fmt.date(today.minusDays(40).toString())} – ${Fmt.date(m.endDate!!)}")
        waitFor("Welcome to Iron Temple, Arjun Mehta!")
        compose.onNodeWithContentDescription("Pass QR").assertExists()
        node("Share pass").performClick()
        // Sharing goes through a chooser, so the share intent itself is the EXTRA_INTENT inside
        // it.
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("q.seed-arjun-pass-0001"))
        // This month's check-ins, today's among them.
        val inMonth = backend { repo.checkIns("m-active-1", today.withDayOfMonth(1), today) }
        // A leading space and a substring match, because the month name comes before the year.
        waitFor(" ${today.year} · ${inMonth.size} visits", substring = true)
        waitFor(Fmt.date(today.toString()))
        // Last month holds only its own days of Arjun's seeded visits (today-25 … today).
        val last = YearMonth.from(today).minusMonths(1)
        // Counts the seeded visit offsets that fall in the previous month. If today is the 10th,
        // offsets 10 through 25 do, giving 6 visits.
        val visits = listOf(25, 20, 18, 15, 12, 10, 7, 6, 5, 4, 3, 2, 1).count { YearMonth.from(today.minusDays(it.toLong())) == last }
        compose.onNodeWithContentDescription("Previous month").performClick()
        // The month's enum name is turned into title case, so MARCH shows as March.
        waitFor(last.month.name.lowercase().replaceFirstChar { it.uppercase() } + " ${last.year} · $visits visits")
        if (visits == 0) waitFor("No check-ins this month")
        node(Fmt.date(today.toString())).assertDoesNotExist()
    }

    /**
     * Reissuing makes the old token scan as invalid. A manual check-in then blocks an immediate
     * check-out, and voiding the new row removes one attendance entry.
     */
    @Test
    fun passCheckInsAndVoid() {
        openProfile("Arjun Mehta")
        menu("Reissue pass (revoke old QR)")
        waitFor("Are you sure?")
        node("Continue").performClick()
        toastSays("New pass issued — the old QR no longer works")
        val old = backend { app.container.scans.scan(token = "q.seed-arjun-pass-0001", method = "qr") }
        assertEquals("invalid", (old as ScanOutcome.Done).result.result)
        assertNotEquals("q.seed-arjun-pass-0001", backend { repo.issuePass("m-active-1") })

        // The number of Void buttons before checking in, so the new row can be found by count.
        val voids = compose.onAllNodesWithText("Void").fetchSemanticsNodes().size
        node("Check in").performClick()
        toastSays("Checked in")
        waitFor("Check out").performClick()
        waitFor("Just scanned — wait 2 minutes")
        node("Close").performClick()
        compose.waitUntil { compose.onAllNodesWithText("Void").fetchSemanticsNodes().size == voids + 1 }
        val inside = backend { repo.todayAttendance() }.count { it.memberId == "m-active-1" }

        // The last Void button is taken to be the new check-in's.
        compose.onAllNodesWithText("Void").onLast().performClick()
        toastSays("Check-in voided")
        compose.waitUntil { compose.onAllNodesWithText("Void").fetchSemanticsNodes().size == voids }
        // Exactly one of the member's entries in today's attendance is removed.
        assertEquals(inside - 1, backend { repo.todayAttendance() }.count { it.memberId == "m-active-1" })
        waitFor("Check in")
    }

    @Test
    fun weightEmailTvStatusAndRenewAreSaved() {
        openProfile("Arjun Mehta")
        menu("Update weight")
        node("kg").performTextReplacement("72.5")
        node("Save").performClick()
        toastSays("Weight saved")
        assertEquals(72.5, backend { repo.member("m-active-1") }.weightKg)

        menu("Resend welcome email")
        toastSays("Welcome email sent")
        // Two welcome messages are expected after the resend.
        assertEquals(2, backend { repo.messages("m-active-1") }.count { it.kind == "welcome" })

        // The TV visibility switch is the only toggleable node on the profile.
        compose.onNode(isToggleable()).performClick()
        toastSays("Hidden on TV")
        node("Mark inactive").performClick()
        toastSays("Marked inactive")
        waitFor("Mark active")
        val saved = backend { repo.member("m-active-1") }
        assertTrue(saved.tvHidden)
        assertEquals("inactive", saved.status)

        node("Renew").performClick()
        waitFor("Annual").performClick()
        node("Confirm & Renew").performClick()
        // Renewal starts the day after the current end, adds 12 months and takes a day off. A term
        // ending on the 31st of a month runs to the 31st of that month a year later.
        val end = LocalDate.parse(saved.endDate).plusDays(1).plusMonths(12).minusDays(1).toString()
        toastSays("Renewed until ${Fmt.date(end)}")
        waitFor("until ${Fmt.date(end)}", substring = true)
        assertEquals(end, backend { repo.member("m-active-1") }.endDate)
    }

    @Test
    fun anExpiredMemberIsNotCheckedIn() {
        openProfile("Vikram Singh")
        node("Check in").performClick()
        waitFor("Membership expired — renew first")
        // Any check-in stored today for the expired member must be a denied one.
        assertTrue(backend { repo.checkIns("m-expired-5", today, today) }.all { it.denied })
    }
}
