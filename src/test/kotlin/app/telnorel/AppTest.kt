package app.telnorel

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.StandInBackend

/** Seeded accounts of the stand-in backend (stubs/seed.json). */
object Accounts {
    val admin = "admin@telnorel.test" to "admin-pass-1"
    val owner = "owner@irontemple.test" to "owner-pass-1"
    val scanner = "scanner@irontemple.test" to "scanner-pass-1"
    val newOwner = "new@pulsegym.test" to "temp-pass-1"
    val expired = "expired@corefit.test" to "temp-pass-2"
    val paused = "paused@stallgym.test" to "paused-pass-1"
    val full = "full@tinybox.test" to "full-pass-1"
}

/**
 * A test of the app as a user runs it: the stand-in backend on the port secrets.properties names,
 * reloaded from its seed before each test, and the app started from its own activities.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val app: App get() = ApplicationProvider.getApplicationContext()

    @Before
    fun freshBackend() {
        StandInBackend.start()
        StandInBackend.unreachable = false
        StandInBackend.reset()
        // The app's DataStore outlives one test's Application; start each test with none of it.
        runBlocking { app.container.prefs.clear() }
    }

    /** Signs [account] in through the app's session (or nobody), then starts MainActivity. */
    fun launch(account: Pair<String, String>? = null): ActivityScenario<MainActivity> {
        account?.let { (email, password) -> runBlocking { app.container.session.signIn(email, password) } }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** Waits until [text] shows (as a whole text, or a part of one with [substring]) and returns it. */
    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 15_000): SemanticsNodeInteraction {
        compose.waitUntil(timeoutMs) {
            compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodes(hasText(text, substring = substring))[0]
    }

    /** Waits for [condition], letting the main thread run what the app posted to it meanwhile. */
    fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** Waits until nothing shows [text]: a closed dialog, a dismissed card, a screen left. */
    fun gone(text: String) = until { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    fun toastSays(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    fun node(text: String, substring: Boolean = false) = compose.onNodeWithText(text, substring = substring)
}
