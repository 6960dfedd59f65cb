/*
 * Holds the month-navigation arrow icons as lambdas on one object, so each is created once and the
 * same instance can be passed to any icon slot.
 */
package app.telnorel.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Shared composable lambdas for the month navigation of the attendance calendar
internal object ComposableSingletonsAttendanceCalendar {
    /**
     * AutoMirrored icons flip in right-to-left layouts, so each arrow still points toward its
     * month there.
     */
    internal val previousMonthIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous month")
    }

    internal val nextMonthIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next month")
    }
}
