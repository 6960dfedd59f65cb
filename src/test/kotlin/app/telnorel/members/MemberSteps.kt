package app.telnorel.members

import android.os.Handler
import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import app.telnorel.Accounts
import app.telnorel.AppTest
import app.telnorel.settings.AnyThreadToast
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.annotation.Config

/**
 * Steps the member tests share: a tall screen, so whole lists and profiles are laid out at once,
 * and toasts and navigation allowed from any thread: the compose test rule runs effects on an
 * unconfined dispatcher, so what a screen does after a backend call runs on the network thread
 * (on a device, the main thread).
 */
@Config(qualifiers = "w411dp-h3000dp", shadows = [AnyThreadToast::class])
abstract class MemberSteps : AppTest() {
    val repo get() = app.container.gym

    @Before
    fun anyThreadIsMain() = ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
        override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
        override fun postToMainThread(runnable: Runnable) { Handler(Looper.getMainLooper()).post(runnable) }
        override fun isMainThread() = true
    })

    @After
    fun mainThreadAgain() = ArchTaskExecutor.getInstance().setDelegate(null)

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


    fun <T> backend(call: suspend () -> T): T = runBlocking { call() }
}
