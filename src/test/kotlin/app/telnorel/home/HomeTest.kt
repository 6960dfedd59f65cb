package app.telnorel.home

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.telnorel.AppTest
import app.telnorel.settings.AnyThreadToast
import org.robolectric.annotation.Config

/** Home tests run on a tall screen, so every list item is composed, with toasts allowed from any thread. */
@Config(qualifiers = "h2400dp", shadows = [AnyThreadToast::class])
abstract class HomeTest : AppTest() {
    /** The node whose texts are exactly [texts] (a row or cell with its merged texts). */
    fun texts(vararg texts: String) = SemanticsMatcher("texts ${texts.toList()}") {
        it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == texts.toList()
    }

    /** Today's stat tile [label] showing [value]. */
    fun tile(label: String, value: String) =
        compose.onNode(hasText(value) and hasAnySibling(hasText(label)), useUnmergedTree = true).assertExists()

    /** The [icon] button on the alert row of [name]. */
    fun rowIcon(name: String, icon: String) = compose.onNode(hasContentDescription(icon) and hasParent(hasText(name)))
}

