/*
 * Holds fixed pieces of UI (icons, button labels, section headers and a spacer) as lambdas stored
 * once in an object, so every reference to a field yields the same lambda instance. The receiver
 * type of each lambda decides where it fits: plain ones suit icon and title slots, LazyItemScope
 * ones suit lazy list items, and RowScope ones suit button content. They keep no state, so no call
 * order matters.
 */
package app.telnorel.ui.members

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.telnorel.ui.components.SectionHeader
import app.telnorel.ui.theme.GymColors

// Shared, non-capturing composable lambdas used by the member profile screen.
internal object ComposableSingletonsMemberProfileScreen {
  /**
   * The contentDescription gives screen readers a label for an icon that has no visible text.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
  }

  internal val moreIcon: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, contentDescription = "More")
  }

  internal val editDetailsText: @Composable () -> Unit = {
    Text("Edit details")
  }

  internal val updateWeightText: @Composable () -> Unit = {
    Text("Update weight")
  }

  internal val resendWelcomeEmailText: @Composable () -> Unit = {
    Text("Resend welcome email")
  }

  internal val reissuePassText: @Composable () -> Unit = {
    Text("Reissue pass (revoke old QR)")
  }

  /**
   * The LazyItemScope receiver means this only fits where lazy-list item content is expected, not
   * a plain slot.
   */
  internal val paymentsHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader("Payments")
  }

  internal val messagesHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader("Messages")
  }

  /**
   * The 16.dp horizontal padding indents the text from the list edges, and the Muted color marks
   * it as an empty-state hint.
   */
  internal val noMessagesText: @Composable LazyItemScope.() -> Unit = {
    Text(
      "Nothing sent yet",
      modifier = Modifier.padding(horizontal = 16.dp),
      color = GymColors.Muted,
    )
  }

  /**
   * Leaves 48.dp of blank space below the last list item.
   */
  internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(48.dp))
  }

  /**
   * The RowScope receiver matches the content slot of Material 3 buttons, which lay out their
   * children in a row.
   */
  internal val closeButtonText: @Composable RowScope.() -> Unit = {
    Text("Close")
  }

  internal val continueButtonText: @Composable RowScope.() -> Unit = {
    Text("Continue")
  }

  internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val areYouSureTitle: @Composable () -> Unit = {
    Text("Are you sure?")
  }

  internal val sharePassButtonText: @Composable RowScope.() -> Unit = {
    Text("Share pass")
  }

  /**
   * AutoMirrored icons flip direction in right-to-left layouts, so "previous" still points toward
   * the start.
   */
  internal val previousMonthIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous month")
  }

  internal val nextMonthIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next month")
  }

  internal val voidButtonText: @Composable RowScope.() -> Unit = {
    Text("Void")
  }

  internal val weightSaveButtonText: @Composable RowScope.() -> Unit = {
    Text("Save")
  }

  /**
   * This is a separate value from cancelButtonText, so editing one label leaves the other
   * unchanged.
   */
  internal val weightCancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * This shows the same words as updateWeightText but has its own value.
   */
  internal val weightSheetTitle: @Composable () -> Unit = {
    Text("Update weight")
  }

  internal val kgLabel: @Composable () -> Unit = {
    Text("kg")
  }
}
