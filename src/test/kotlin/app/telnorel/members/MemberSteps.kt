package app.telnorel.members

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import app.telnorel.Accounts
import app.telnorel.AppTest
import kotlinx.coroutines.runBlocking
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Steps the member tests share: a tall screen, so whole lists and profiles are laid out at once. */
@Config(qualifiers = "w411dp-h3000dp")
abstract class MemberSteps : AppTest() {
    val repo get() = app.container.gym

    /** Signs in as [account] and opens the Members tab. */
    fun openMembers(account: Pair<String, String> = Accounts.owner) {
        launch(account)
        waitFor("Members").performClick()
        waitFor("Search name or 4-digit ID")
    }

    /** The Add member button: its label is cleared from the semantics, so it is the screen's one button. */
    fun addMemberButton() = compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))

    /** Opens the profile of [name] from the Members tab. */
    fun openProfile(name: String) {
        openMembers()
        waitFor(name).performClick()
        waitFor("Payments")
    }

    /** Clicks [text] once it is the only one (a screen being left may still show it). */
    fun click(text: String) {
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().size == 1 }
        node(text).performClick()
    }

    fun gone(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    fun toastSays(text: String) = compose.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == text }

    fun <T> backend(call: suspend () -> T): T = runBlocking { call() }
}
