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

    /**
     * Held in an object, each lambda is created once and reused, so callers get the same instance
     * on every recomposition.
     */
    internal val `lambda$2049306754`: @Composable () -> Unit = {
        Text(
            text = "Face check-in"
        )
    }

    /**
     * Screen readers announce contentDescription; keep it non-null so the back icon is not treated
     * as decorative.
     */
    internal val `lambda$794351906`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }

    internal val `lambda$-345341947`: @Composable () -> Unit = {
        Text(
            text = "Type your full name to sign"
        )
    }

    /**
     * The RowScope receiver limits this to row-content slots, such as a Material 3 button's
     * content; the same holds for the other RowScope entries below.
     */
    internal val `lambda$760107355`: @Composable RowScope.() -> Unit = {
        Text(
            text = "I agree",
            fontWeight = FontWeight.Bold
        )
    }

    internal val `lambda$-1949573602`: @Composable () -> Unit = {
        Text(
            text = "Front camera"
        )
    }

    internal val `lambda$565319829`: @Composable () -> Unit = {
        Text(
            text = "Back camera"
        )
    }

    internal val `lambda$-50292361`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Save face check-in",
            fontWeight = FontWeight.Bold
        )
    }

    internal val `lambda$-590516359`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Start over"
        )
    }

    internal val `lambda$-2021626256`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Withdraw consent & delete face data"
        )
    }

    internal val `lambda$1596845384`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Turn on face check-in (QR + Face)"
        )
    }
}
