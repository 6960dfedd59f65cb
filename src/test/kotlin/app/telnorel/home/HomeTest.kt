package app.telnorel.home

import android.content.Context
import android.os.Looper
import android.widget.Toast
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.telnorel.AppTest
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Home tests run on a tall screen, so every list item is composed. */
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

    fun waitGone(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }
}

/**
 * The compose test rule runs effects on an unconfined dispatcher, so a toast the app makes after a
 * backend call is made on the network thread, which has no Looper (on a device it is the main
 * thread). Such a toast is given the main Looper.
 */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    @RealObject private lateinit var real: Toast

    @Implementation
    protected fun __constructor__(context: Context, looper: Looper?) = Shadow.invokeConstructor(
        Toast::class.java, real, ClassParameter.from(Context::class.java, context),
        ClassParameter.from(Looper::class.java, looper ?: Looper.getMainLooper()),
    )
}
