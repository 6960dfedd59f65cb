package app.telnorel.home

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.telnorel.Accounts
import app.telnorel.core.Fmt
import app.telnorel.kiosk.KioskActivity
import app.telnorel.ui.messaging.Outbox
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

class TodayTest : HomeTest() {
    private val today get() = LocalDate.now()
    private fun priyasOpenSession() = runBlocking { app.container.gym.checkIns("m-active-2", today.minusDays(1), today) }
        .single { it.id == "ci-priya-left-open" }

    @Test
    fun todayShowsCountsAndAlertsOpensTheKioskAndRunsTheDailyTasksOncePerDay() {
        runBlocking {
            app.container.prefs.setKioskActive(true)
            app.container.prefs.setLastDailyRun(today.toString())
        }
        launch(Accounts.owner)
        waitFor("Checked in today")
        tile("Checked in today", "2"); tile("Inside now", "1"); tile("Expiring this week", "1"); tile("Inactive 2+ days", "2")
        // Sections in their order, each seeded member under its kind.
        listOf("Turned away today · 1", "Expiring soon · 1", "Birthdays today · 1", "Inactive · 2", "Expired (last 30 days) · 1")
            .map { node(it).fetchSemanticsNode().boundsInRoot.top }.let { assertEquals(it.sorted(), it) }
        listOf(
            "Vikram Singh" to "Scanned in with an expired plan", "Sneha Iyer" to "${Fmt.daysLeft(3)} · Monthly",
            "Ananya Gupta" to "Birthday today 🎂", "Deepak Kumar" to "10d since last visit",
            "Farhan Ali" to "6d since last visit", "Vikram Singh" to "Expired 5d ago",
        ).forEach { (name, line) -> compose.onNode(hasText(name) and hasText(line)).assertExists() }
        node("Kiran Rao").assertDoesNotExist()
        // Kiosk mode is on: the kiosk opens.
        var kiosk = false
        compose.waitUntil(15_000) {
            generateSequence { shadowOf(app).nextStartedActivity }
                .forEach { if (it.component?.className == KioskActivity::class.java.name) kiosk = true }
            kiosk
        }
        // Already run today: Priya's session left open since yesterday stays open.
        compose.waitForIdle()
        assertNull(priyasOpenSession().outAt)

        // The first open of a new day runs them and records the day.
        runBlocking { app.container.prefs.setLastDailyRun(today.minusDays(1).toString()) }
        node("Checked in today").performClick()
        waitFor("Inside now · 1")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitUntil(15_000) { runBlocking { app.container.prefs.lastDailyRun() } == today.toString() }
        assertTrue(priyasOpenSession().autoClosed)
    }

    @Test
    fun alertActionsEmailRenewOpenTheMemberAndQueueOnWhatsApp() {
        val scenario = launch(Accounts.owner)
        waitFor("Sneha Iyer")
        // Email sends the kind's template to that member.
        rowIcon("Sneha Iyer", "Email").performClick()
        waitFor("Email Sneha Iyer?")
        node("Send").performClick()
        toastSays("Email sent")
        val mail = runBlocking { app.container.gym.messages("m-expiring") }.first()
        assertEquals(listOf("email", "renewal", "Your Iron Temple membership ends in 3 days"), listOf(mail.channel, mail.kind, mail.subject))

        // Renew opens the renew sheet; the new end date shows.
        rowIcon("Sneha Iyer", "Renew").performClick()
        waitFor("Renew Sneha Iyer")
        // The plans load on the network thread; under the test rule that alone doesn't recompose
        // the sheet, so an amount is typed until they show (picking a plan then sets its price).
        compose.waitUntil(15_000) {
            node("Amount").performTextInput("0")
            compose.onAllNodes(hasText("Monthly")).fetchSemanticsNodes().isNotEmpty()
        }
        node("Monthly").performClick()
        node("Confirm & Renew").performClick()
        val end = today.plusDays(4).plusMonths(1).minusDays(1).toString()
        toastSays("Renewed until ${Fmt.date(end)}")
        assertEquals(end, runBlocking { app.container.gym.member("m-expiring") }.endDate)
        gone("Sneha Iyer")

        // Tapping an alert leaves Today for that member's profile.
        node("Ananya Gupta").performClick()
        gone("Checked in today")
        waitFor("Ananya Gupta")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

        // The WhatsApp icon queues that member; "Send all on WhatsApp" the whole section.
        waitFor("Deepak Kumar")
        rowIcon("Deepak Kumar", "WhatsApp").performClick()
        gone("Checked in today")
        assertEquals(listOf("m-inactive") to "we_miss_you", Outbox.targets.map { it.memberId } to Outbox.suggestedKind)
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Send all on WhatsApp").performClick()
        gone("Checked in today")
        assertEquals(listOf("m-inactive", "m-inactive-2") to "we_miss_you", Outbox.targets.map { it.memberId } to Outbox.suggestedKind)
    }

    @Test
    fun dismissedAlertStaysHiddenAfterAReload() {
        val scenario = launch(Accounts.owner)
        waitFor("Sneha Iyer")
        rowIcon("Sneha Iyer", "Dismiss").performClick()
        gone("Sneha Iyer")
        scenario.recreate()
        waitFor("Birthdays today · 1")
        node("Sneha Iyer").assertDoesNotExist()
        node("Expiring soon · 1").assertDoesNotExist()
        assertFalse(runBlocking { app.container.gym.alerts() }.any { it.memberId == "m-expiring" })
    }
}
