package app.telnorel

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Test

/**
 * The start command (README): the stand-in backend, then MainActivity against it, signed in when
 * -Demail and -Dpassword are given, printing what the screen shows. Not part of the test run.
 */
class StartApp : AppTest() {
    private fun screenText() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    @Test
    fun start() {
        launch(System.getProperty("email")?.let { it to System.getProperty("password").orEmpty() })
        compose.waitUntil(30_000) { screenText().let { it.isNotEmpty() && "Loading…" !in it } }
        println("---- MainActivity shows ----")
        screenText().forEach(::println)
    }
}
