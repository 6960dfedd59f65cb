package app.telnorel.home

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.telnorel.AppTest
import org.junit.After
import org.junit.Before
import org.robolectric.annotation.Config
import java.util.TimeZone

/**
 * Home tests run on a tall screen (every list item composed) in the seeded gym's zone, as the gym's
 * own phone would, so "today" means the same day to the app and to the stand-in.
 */
@Config(qualifiers = "h2400dp")
abstract class HomeTest : AppTest() {
    private val deviceZone = TimeZone.getDefault()

    @Before fun gymZone() = TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))

    @After fun deviceZone() = TimeZone.setDefault(deviceZone)

    /** The node whose texts are exactly [texts] (a row or cell with its merged texts). */
    fun texts(vararg texts: String) = SemanticsMatcher("texts ${texts.toList()}") {
        it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == texts.toList()
    }

    /** Today's stat tile [label] showing [value]. */
    fun tile(label: String, value: String) =
        compose.onNode(hasText(value) and hasAnySibling(hasText(label)), useUnmergedTree = true).assertExists()

    /** The [icon] button on the alert row of [name]. */
    fun rowIcon(name: String, icon: String) = compose.onNode(hasContentDescription(icon) and hasParent(hasText(name)))

    fun waitGone(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }
}
