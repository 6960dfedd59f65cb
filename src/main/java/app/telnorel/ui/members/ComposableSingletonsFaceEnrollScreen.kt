/*
 * Holds the screen's fixed labels and back icon as composable lambdas in one object, so each
 * lambda is built once when the object initializes and the same instance can be reused. None read
 * state or take arguments. The RowScope lambdas suit row-based slots such as button content, and
 * the others suit slots with no receiver.
 */
package app.telnorel.ui.members

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared composable lambdas used by the face enrollment screen.
internal object ComposableSingletonsFaceEnrollScreen {

    internal val titleText: @Composable () -> Unit = {
        Text(
            text = "Face check-in"
        )
    }

    /**
     * Accessibility services announce "Back", and the auto-mirrored arrow flips to point right in
     * right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }

    internal val signatureLabel: @Composable () -> Unit = {
        Text(
            text = "Type your full name to sign"
        )
    }

    /**
     * The RowScope receiver means this can only go where content runs inside a row, such as a
     * Material 3 Button's content slot.
     */
    internal val agreeButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "I agree",
            fontWeight = FontWeight.Bold
        )
    }

    internal val frontCameraLabel: @Composable () -> Unit = {
        Text(
            text = "Front camera"
        )
    }

    internal val backCameraLabel: @Composable () -> Unit = {
        Text(
            text = "Back camera"
        )
    }

    internal val saveButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Save face check-in",
            fontWeight = FontWeight.Bold
        )
    }

    internal val startOverButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Start over"
        )
    }

    internal val withdrawButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Withdraw consent & delete face data"
        )
    }

    /**
     * Every string here is hard-coded English with no resource lookup, so changing any wording
     * means editing it in this object.
     */
    internal val enableFaceModeButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Turn on face check-in (QR + Face)"
        )
    }
}
