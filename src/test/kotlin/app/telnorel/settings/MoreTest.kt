/*
 * Walks the owner's More menu: it opens each item and backs out, switches to the owner's second
 * gym and checks that the home tab follows, then signs out and checks the session state.
 */
package app.telnorel.settings

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.telnorel.Accounts
import app.telnorel.data.AppState
import org.junit.Assert.assertEquals
import org.junit.Test

class MoreTest : SettingsTest() {
    @Test
    fun menuOpensEachScreenSwitchesGymAndSignsOut() {
        val scenario = launch(Accounts.owner)
        waitFor("More").performClick()
        // Each item leaves the menu for its screen (what it shows, where that is known here); Back returns.
        mapOf(
            "Attendance" to "Attendance calendar", "Message templates" to null, "WhatsApp queue" to null,
            "Email members" to null, "Win back members" to null, "Broadcast" to null, "Gym settings" to "Opening hours",
            "Plans" to "Trial Week", "Score rules" to "Weekly target", "TV display" to "Your TV link",
        ).forEach { (item, shows) ->
            waitFor(item).performScrollTo().performClick()
            // Switch gym disappearing shows the menu has been left, which is the only check for
            // items whose screen text is not listed.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Switch gym").fetchSemanticsNodes().isEmpty() }
            shows?.let { waitFor(it) }
            // Back is sent through the activity's dispatcher inside onActivity, on the activity's
            // thread.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("Switch gym")
        }

        // The owner's other gym: the app now works in it.
        waitFor("Iron Temple Annex").performScrollTo().performClick()
        // Waits until the session's selected gym changes before opening Today, so the tab loads
        // the second gym's members.
        compose.waitUntil(5_000) { app.container.session.currentGym?.gymId == "g-iron-annex" }
        node("Today").performClick()
        waitFor("Neha Kapoor")
        node("Iron Temple Annex").assertExists()

        node("More").performClick()
        waitFor("Sign out").performScrollTo().performClick()
        waitFor("Sign in")
        // The session state must read signed out, not only the screen.
        assertEquals(AppState.SignedOut, app.container.session.state.value)
    }
}
