package app.telnorel.ui.messaging

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsWinBackScreen {
    /**
     * Auto-mirrored, so the arrow flips in right-to-left layouts.
     */
    internal val `lambda$1929555403`: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }

    /**
     * The RowScope receiver fits the Material3 button content slot.
     */
    internal val `lambda$1174593866`: @Composable RowScope.() -> Unit =
        { Text(text = "All") }

    internal val `lambda$1036181683`: @Composable RowScope.() -> Unit =
        { Text(text = "None") }
}
