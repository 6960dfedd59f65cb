/*
 * Manages plans and score rules through their screens and checks the stored values. One test adds
 * a plan counted in days, reprices another and switches a third off, then expects only active
 * plans on the home screen's renew sheet. The other raises the weekly target and the rest days and
 * checks that they are saved and shown when the screen is opened again.
 */
package app.telnorel.settings

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class PlansAndScoreTest : SettingsTest() {
    @Test
    fun plansAreAddedEditedDeactivatedAndOfferedWhenRenewing() {
        openFromMore("Plans")
        waitFor("Trial Week")
        waitFor("Inactive")
        // The unmerged tree is searched so the text can be found inside a button whose semantics
        // are merged.
        compose.onNode(hasText("Add plan"), useUnmergedTree = true).performClick()
        node("Plan name").performTextInput("Student")
        // Replacement clears whatever the duration field held before 10 is typed.
        node("Duration").performTextReplacement("10")
        // Days picks the duration unit, which is stored as day.
        node("Days").performClick()
        node("Price").performTextInput("900")
        node("Save").performClick()
        gone("New plan")
        waitFor("10 days")
        node("Quarterly").performClick()
        node("Price").performTextReplacement("4200")
        node("Save").performClick()
        gone("Edit plan")
        waitFor("Annual").performClick()
        // The edit form has a single toggleable node, the active switch; onNode would fail if
        // there were more than one.
        compose.onNode(isToggleable()).performClick()
        node("Save").performClick()
        // One Inactive label was already shown when the screen opened; switching Annual off makes
        // two.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Inactive")).fetchSemanticsNodes().size == 2 }

        val plans = runBlocking { app.container.gym.plans(includeInactive = true) }.associateBy { it.name }
        // The four fields are compared at once as a list: 10, day, 900.0 and true.
        with(plans.getValue("Student")) { assertEquals(listOf(10, "day", 900.0, true), listOf(durationValue, durationUnit, price, active)) }
        assertEquals(4200.0, plans.getValue("Quarterly").price, 0.0)
        assertEquals(false, plans.getValue("Annual").active)

        // The renew sheet offers the active plans only.
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Today").performClick()
        // The renew buttons appear only once the home list has loaded.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Renew").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("Renew")[0].performClick()
        waitFor("Student")
        waitFor("Quarterly")
        node("Annual").assertDoesNotExist()
        // Neither inactive plan is offered, while both active ones are.
        node("Trial Week").assertDoesNotExist()
    }

    @Test
    fun scoreRulesShowAndSave() {
        openFromMore("Score rules")
        waitFor("4 visits a week")
        waitFor("1 rest day a week")
        // Each More press adds one: 4 visits a week becomes 5, and 1 rest day becomes 2.
        compose.onNodeWithContentDescription("More: Weekly target").performClick()
        compose.onNodeWithContentDescription("More: Rest days allowed").performClick()
        node("Save").performClick()
        toastSays("Score rules saved")
        val config = runBlocking { app.container.gym.scoreConfig() }
        assertEquals(5 to 2, config.weeklyTarget to config.restDaysAllowed)
        // Saving returns to the More menu, and the screen is opened again from there to check that
        // the new target shows.
        waitFor("Switch gym")
        node("Score rules").performScrollTo().performClick()
        waitFor("5 visits a week")
    }
}
