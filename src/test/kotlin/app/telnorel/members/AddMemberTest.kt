/*
 * Adds a member through the New member form, then checks the stored member, membership and welcome
 * message through backend. It also checks the list row and edits the phone from the profile. A
 * second test submits the same form for a gym at its member limit.
 */
package app.telnorel.members

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.telnorel.Accounts
import app.telnorel.core.Fmt
import app.telnorel.data.MemberFilter
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AddMemberTest : MemberSteps() {
    /**
     * Leaves the plan unchosen, so each test picks its plan or waits for the plans to load.
     */
    private fun fillNewMember(name: String) {
        addMemberButton().performClick()
        waitFor("New member")
        node("Name").performTextInput(name)
        node("Phone").performTextInput("9000011111")
        node("Email").performTextInput("nisha@example.test")
    }

    @Test
    fun addsAMemberWithTheFirstMembershipThenEditsThem() {
        openMembers()
        fillNewMember("Nisha Rao")
        waitFor("Quarterly").performClick()
        click("Add member")
        toastSays("Welcome email sent to nisha@example.test")

        val m = backend { repo.members(MemberFilter.All, "Nisha", 3) }.single()
        // A quarterly plan ends a day before three months on, so a plan starting on the 10th ends
        // on the 9th three months later.
        assertEquals(LocalDate.now().plusMonths(3).minusDays(1).toString(), m.endDate)
        assertEquals(listOf("Quarterly"), backend { repo.memberships(m.id) }.map { it.planName })
        assertTrue(backend { repo.messages(m.id) }.any { it.kind == "welcome" })
        // Back on the list, with the days its new membership has left.
        waitFor("Nisha Rao")
        waitFor("${m.code} · Last visit never")
        waitFor(Fmt.daysLeft(m.daysLeft))

        node("Nisha Rao").performClick()
        waitFor("Payments")
        compose.onNodeWithContentDescription("More").performClick()
        waitFor("Edit details").performClick()
        waitFor("Edit member")
        waitFor("9000011111")
        node("Phone").performTextReplacement("9000022222")
        click("Save")
        // A substring match, because the row carries more text after the phone.
        waitFor("${m.code} · 9000022222", substring = true)
        assertEquals("9000022222", backend { repo.member(m.id) }.phone)
    }

    @Test
    fun aGymAtItsMemberLimitDoesNotAddTheMember() {
        openMembers(Accounts.full)
        fillNewMember("One Too Many")
        // Monthly is only waited for, not tapped, so the form is complete before submitting.
        waitFor("Monthly")
        click("Add member")
        waitFor("Member limit reached", substring = true)
        waitFor("New member")
        // An empty search shows nothing was stored despite the error.
        assertEquals(emptyList<Any>(), backend { repo.members(MemberFilter.All, "One Too", 3) })
    }
}
