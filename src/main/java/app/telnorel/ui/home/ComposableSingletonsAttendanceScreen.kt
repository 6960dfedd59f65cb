/*
 * Keeps the attendance screen's title text, back icon and empty-list placeholder as lambdas held
 * by one object. Callers get the same instance on every composition rather than a fresh lambda
 * each time.
 */
package app.telnorel.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.telnorel.ui.components.EmptyState

// Shared composable lambdas for the attendance screen
internal object ComposableSingletonsAttendanceScreen {
    internal val attendanceTitle: @Composable () -> Unit = {
        Text(text = "Attendance")
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /**
     * The LazyItemScope receiver lets this be passed straight in as a lazy list item's content.
     */
    internal val nobodyInsideItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(title = "Nobody inside right now")
    }
}
