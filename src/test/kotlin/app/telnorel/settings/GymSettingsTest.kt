/*
 * Edits the gym settings form, saves it, and checks both the stored gym record and what the form
 * shows when opened again. A second test makes the backend unreachable and checks that a failed
 * save shows its reason and keeps what was typed.
 */
package app.telnorel.settings

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.telnorel.data.HourSlot
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import stubs.backend.StandInBackend

class GymSettingsTest : SettingsTest() {
    @Test
    fun changesAreSavedAndShownOnReopen() {
        openFromMore("Gym settings")
        waitFor("12 MG Road, Indiranagar, Bengaluru 560038")
        node("Gym name").performTextReplacement("Iron Temple Central")
        node("QR or face").performScrollTo().performClick()
        // Each press of the stepper's More button adds one day; the assertion below expects 4.
        compose.onNodeWithContentDescription("More: Inactive after").performScrollTo().performClick()
        // Sunday (the last switch) opens; Monday gets a second window; every open day takes Monday's; Saturday closes.
        compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        compose.onAllNodesWithText("Add evening")[0].performScrollTo().performClick()
        node("Apply to all days").performScrollTo().performClick()
        // Picking by position ties this step to the order of switches on screen: the seventh,
        // index 6, is Saturday's, as the check on sat expects.
        compose.onAllNodes(isToggleable())[6].performScrollTo().performClick()
        node("Save").performScrollTo().performClick()
        // Save goes back to the More menu, and its Switch gym entry marks the return.
        waitFor("Switch gym")

        val gym = runBlocking { app.container.gym.gym() }
        assertEquals("Iron Temple Central", gym.name)
        assertEquals("qr_face", gym.checkinMode)
        assertEquals(4, gym.inactiveDays)
        assertNull(gym.hours["sat"])
        // Apply to all days copies Monday's two windows, so Friday and the newly opened Sunday
        // have them too.
        val twoWindows = listOf(HourSlot("06:00", "22:00"), HourSlot("22:00", "23:00"))
        listOf("mon", "fri", "sun").forEach { assertEquals(twoWindows, gym.hours[it]!!.allSlots) }

        node("Gym settings").performScrollTo().performClick()
        waitFor("4 days without a visit")
        node("Iron Temple Central").assertExists()
        node("QR or face").assertIsSelected()
        // Seven days less closed Saturday leaves six open days, each showing the 11 pm end of the
        // added window.
        compose.onAllNodesWithText("11 pm").assertCountEquals(6)
    }

    @Test
    fun aFailedSaveShowsItsReason() {
        openFromMore("Gym settings")
        waitFor("12 MG Road, Indiranagar, Bengaluru 560038")
        node("Gym name").performTextReplacement("Offline Gym")
        // Set after the form has loaded, so only the save meets the unreachable backend.
        StandInBackend.unreachable = true
        node("Save").performScrollTo().performClick()
        toastSays("Can't reach the server. Check your connection.")
        // The form stays open, still holding the unsaved name.
        node("Offline Gym").assertExists()
    }
}
