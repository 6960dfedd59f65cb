/*
 * Keeps the TV settings screen's fixed labels and icons as composable lambdas stored in vals, so
 * each is built once and the same instance can be passed into a slot. Plain () -> Unit lambdas fit
 * title, icon, field-label and dialog slots, and RowScope lambdas fit row content.
 */
package app.telnorel.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.telnorel.ui.theme.GymColors

/**
 * Shared composable lambdas of the TV settings screen that capture no state.
 */
internal object ComposableSingletonsTvSettingsScreen {
  internal val screenTitle: @Composable () -> Unit = {
    Text(text = "TV screen")
  }

  internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
  }

  /**
   * The RowScope receiver lets this go straight into a row-content slot such as a Material3
   * Button's content parameter.
   */
  internal val copyLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Copy")
  }

  internal val shareLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Share")
  }

  internal val previewLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Preview")
  }

  /**
   * This is the only label that sets its own color, using GymColors.warn instead of the inherited
   * content color.
   */
  internal val newLinkWarningLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Make a new link (old one stops working)", color = GymColors.warn)
  }

  /**
   * Accessibility services read these content descriptions aloud, because the arrow icons show no
   * text.
   */
  internal val moveUpIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.KeyboardArrowUp, contentDescription = "Move up")
  }

  internal val moveDownIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.KeyboardArrowDown, contentDescription = "Move down")
  }

  internal val messageLabel: @Composable () -> Unit = {
    Text(text = "Message")
  }

  internal val messagePlaceholder: @Composable () -> Unit = {
    Text(
        text = "Diwali offer: 3 months for the price of 2 · Open 5:30 am – 10 pm"
    )
  }

  internal val removeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Remove")
  }

  internal val newLinkDialogTitle: @Composable () -> Unit = {
    Text(text = "Make a new TV link?")
  }

  /**
   * These lambdas only draw the words, so the confirm and cancel actions belong to the dialog that
   * receives them.
   */
  internal val newLinkDialogText: @Composable () -> Unit = {
    Text(
        text = "Every TV using the current link (and 4-letter code) goes blank until you open the new one on it. Use this if the link was shared by mistake."
    )
  }

  internal val newLinkConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(text = "New link")
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }
}
