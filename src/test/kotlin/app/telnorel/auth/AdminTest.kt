package app.telnorel.auth

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.telnorel.Accounts
import app.telnorel.AppTest
import app.telnorel.data.Gym
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class AdminTest : AppTest() {
    private fun statusOf(name: String) = runBlocking { app.container.admin.gyms() }.first { it.name == name }.status

    /** The temporary password the credentials dialog shows for [email]. */
    private fun shownPassword(email: String) = waitFor("\n$email\n", substring = true).fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString("") { it.text }.substringAfterLast("\n")

    private fun signOutAndSignInWith(account: Pair<String, String>) {
        compose.onNodeWithContentDescription("Sign out").performClick()
        signInWith(account)
    }

    /** J7 */
    @Test
    fun listShowsTheGymsWithTheirTotals() {
        launch(Accounts.admin)
        waitFor("active members")
        val gyms = runBlocking { app.container.admin.gyms() }
        waitFor("${gyms.size}")
        waitFor("${gyms.sumOf { it.activeMembers }}")
        waitFor("${gyms.sumOf { it.checkIns24h }}")
        waitFor("CoreFit")
        waitFor("Iron Temple")
    }

    /** Opens [gym]'s details and taps [action]; the dialog closes once the backend took it. */
    private fun act(gym: String, action: String) {
        waitFor(gym).performClick()
        waitFor(action).performClick()
        gone(action)
    }

    /** J8: a suspended gym's owner gets the paused screen, and the app again once reactivated. */
    @Test
    fun suspendReactivateAndActivate() {
        launch(Accounts.admin)
        act("Iron Temple", "Suspend gym")
        assertEquals("suspended", statusOf("Iron Temple"))
        signOutAndSignInWith(Accounts.owner)
        waitFor("This gym's account is paused.", substring = true)
        node("Sign out").performClick()
        signInWith(Accounts.admin)
        act("Iron Temple", "Reactivate gym")
        assertEquals("active", statusOf("Iron Temple"))
        act("CoreFit", "Activate now")
        assertEquals("active", statusOf("CoreFit"))
        signOutAndSignInWith(Accounts.owner)
        waitFor("Checked in today")
    }

    /** J9: the new owner credentials are shown once and lead to the new-password screen. */
    @Test
    fun newOwnerCredentialsSignIn() {
        launch(Accounts.admin)
        waitFor("CoreFit").performClick()
        waitFor("Displayed once: new owner credentials").performClick()
        val password = shownPassword(Accounts.expired.first)
        node("Done").performClick()
        signOutAndSignInWith(Accounts.expired.first to password)
        waitFor("Choose your password")
    }

    /** J10: a new gym with its owner; the credentials shown sign in. */
    @Test
    fun createdGymsOwnerSignsIn() {
        launch(Accounts.admin)
        waitFor("active members")
        // The New gym button's label is cleared from semantics by material3; it is the one button
        // with no description.
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
            and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)).performClick()
        waitFor("Name").performTextInput("Bolt Gym")
        node("Website").performTextInput("boltgym.test")
        node("Email").performTextInput("owner@boltgym.test")
        node("Create gym & owner login").performScrollTo().performClick()
        val password = shownPassword("owner@boltgym.test")
        node("Done").performClick()
        waitFor("Bolt Gym")
        val gym = runBlocking { app.container.supabase.from("gyms").select { filter { eq("slug", "bolt-gym") } }.decodeSingle<Gym>() }
        assertEquals("boltgym.test", gym.website)
        signOutAndSignInWith("owner@boltgym.test" to password)
        waitFor("Choose your password")
    }
}
