package app.telnorel.auth

import androidx.compose.ui.test.performClick
import app.telnorel.Accounts
import app.telnorel.AppTest
import app.telnorel.data.AppState
import app.telnorel.kiosk.KioskActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.backend.StandInBackend

class StartTest : AppTest() {
    /** J1: the start routes each seeded account to its screen, in the order refresh() picks states. */
    @Test
    fun eachAccountReachesItsScreen() {
        val session = app.container.session
        launch()
        waitFor("Welcome back")
        fun reach(account: Pair<String, String>, text: String): AppState {
            runBlocking { session.signIn(account.first, account.second) }
            waitFor(text, substring = true)
            return session.state.value.also { runBlocking { session.signOut() }; waitFor("Welcome back") }
        }
        assertEquals("g-iron-temple", (reach(Accounts.owner, "Checked in today") as AppState.Ready).gym?.gymId)
        // A super admin with no gym is Ready without one: the admin list.
        assertNull((reach(Accounts.admin, "Gyms") as AppState.Ready).gym)
        assertTrue(reach(Accounts.paused, "This gym's account is paused.") is AppState.NoAccess)
        assertTrue(reach(Accounts.newOwner, "Choose your password") is AppState.NeedsPasswordReset)
        // This owner must reset too, but the expired temporary password comes first.
        assertTrue(reach(Accounts.expired, "Temporary password expired") is AppState.TempPasswordExpired)
        reach(Accounts.scanner, "Front-desk scanner")
        assertEquals(KioskActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // Offline: Retry reads the context again.
        runBlocking { session.signIn(Accounts.owner.first, Accounts.owner.second) }
        waitFor("Checked in today")
        StandInBackend.unreachable = true
        runBlocking { session.refresh() }
        waitFor("You're offline")
        StandInBackend.unreachable = false
        node("Retry").performClick()
        waitFor("Checked in today")
    }
}
