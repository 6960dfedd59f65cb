/*
 * Holds a back icon and the "All" and "None" button captions as composable lambdas, each created
 * once on first use of the object and reused wherever it is passed as a slot.
 */
package app.telnorel.ui.messaging

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsWinBackScreen {
    internal val backIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }

    /**
     * Its RowScope receiver lets it fill a row-scoped slot such as a button's content.
     */
    internal val allButtonText: @Composable RowScope.() -> Unit =
        { Text(text = "All") }

    internal val noneButtonText: @Composable RowScope.() -> Unit =
        { Text(text = "None") }
}
