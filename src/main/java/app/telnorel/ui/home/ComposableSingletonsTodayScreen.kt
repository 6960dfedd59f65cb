/*
 * Holds the today screen's fixed pieces as lambdas on one object: an empty-state list item, four
 * button labels and four tinted icons. The labels take a RowScope receiver so they fit Material
 * button content slots. The icons take no receiver so they fit plain icon slots. None of the
 * lambdas takes parameters, so one instance of each serves every call.
 */
package app.telnorel.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.telnorel.ui.components.EmptyState
import app.telnorel.ui.theme.GymColors

// Shared composable lambdas for the today screen
internal object ComposableSingletonsTodayScreen {
    /**
     * Meant as a lazy list item body, and unlike the attendance screen's empty item it also
     * carries a subtitle.
     */
    internal val allClearItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(title = "All clear", subtitle = "No renewals, lapses or birthdays need you today.")
    }

    internal val emailAllButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Email all")
    }

    internal val whatsAppAllButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "WhatsApp all")
    }

    internal val sendButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Send")
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    /**
     * Content descriptions are the labels accessibility services read, since these icons show no
     * visible text. Each icon's tint comes from the GymColors palette.
     */
    internal val whatsAppIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.Chat, contentDescription = "WhatsApp", tint = GymColors.`in`)
    }

    internal val emailIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Email, contentDescription = "Email", tint = GymColors.muted)
    }

    internal val renewIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Autorenew, contentDescription = "Renew", tint = GymColors.lime)
    }

    internal val dismissIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = "Dismiss", tint = GymColors.muted)
    }
}
