/*
 * Exercises the members list: searches by name, code and phone, the status filter chips, and
 * multi-selection messaging. Results are checked through the Outbox targets. Each step waits with
 * lists for names to appear and disappear, since the list updates asynchronously after every
 * change.
 */
package app.telnorel.members

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.espresso.Espresso.pressBack
import app.telnorel.ui.messaging.Outbox
import org.junit.Assert.assertEquals
import org.junit.Test

class MembersListTest : MemberSteps() {
    /** Waits until the list shows all of [shown] and none of [hidden]. */
    private fun lists(shown: List<String>, hidden: List<String>) = compose.waitUntil(15_000) {
        // Waits up to 15 s until every shown name has a node and no hidden name has one.
        shown.all { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() } &&
            hidden.all { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * The search field is the only node with a set-text action, so replacing its text runs a new
     * search.
     */
    private fun search(q: String) = compose.onNode(hasSetTextAction()).performTextReplacement(q)

    @Test
    fun listsSearchesFiltersAndSendsTheSelection() {
        openMembers()
        // All leaves out the member whose status is inactive.
        lists(listOf("Arjun Mehta", "Vikram Singh", "Rahul Verma"), listOf("Meera Joshi"))
        search("sneha")
        lists(listOf("Sneha Iyer"), listOf("Arjun Mehta"))
        // Searches by a 4-digit member ID, then by part of a phone number.
        search("1004")
        lists(listOf("Vikram Singh"), listOf("Sneha Iyer"))
        search("98123")
        lists(listOf("Rahul Verma"), listOf("Vikram Singh"))
        search("")
        // Clearing the query brings back the full list.
        lists(listOf("Arjun Mehta", "Vikram Singh"), emptyList())

        node("Active").performClick()
        lists(listOf("Arjun Mehta", "Sneha Iyer", "Priya Nair"), listOf("Vikram Singh", "Kiran Rao"))
        node("Expiring").performClick()
        lists(listOf("Sneha Iyer"), listOf("Arjun Mehta", "Priya Nair"))
        node("Expired").performClick()
        lists(listOf("Vikram Singh", "Kiran Rao"), listOf("Sneha Iyer", "Arjun Mehta"))
        // Iron Temple counts a member inactive after 3 days without a visit.
        waitFor("Inactive 3+ days").performClick()
        lists(listOf("Deepak Kumar", "Farhan Ali"), listOf("Vikram Singh", "Arjun Mehta", "Rahul Verma"))
        node("Inside now").performClick()
        lists(listOf("Rahul Verma"), listOf("Deepak Kumar", "Arjun Mehta", "Priya Nair"))

        node("All").performClick()
        // A long press starts selection with that member as the first selected.
        waitFor("Arjun Mehta").performTouchInput { longClick() }
        waitFor("1 selected")
        // With a selection, a tap adds to it instead of opening the member.
        node("Sneha Iyer").performClick()
        waitFor("2 selected")
        compose.onNodeWithContentDescription("WhatsApp selected").performClick()
        gone("2 selected")
        // Outbox keeps the targets of the last send, in selection order, with their phone numbers.
        assertEquals(listOf("Arjun Mehta", "Sneha Iyer"), Outbox.targets.map { it.name })
        assertEquals("9876543210", Outbox.targets[0].phone)

        // Back returns to the list before a new selection is started.
        pressBack()
        waitFor("Vikram Singh").performTouchInput { longClick() }
        waitFor("1 selected")
        compose.onNodeWithContentDescription("Email selected").performClick()
        gone("1 selected")
        // The email send replaces the targets with just Vikram's, by email address.
        assertEquals(listOf("vikram.singh@example.test"), Outbox.targets.map { it.email })
    }
}
