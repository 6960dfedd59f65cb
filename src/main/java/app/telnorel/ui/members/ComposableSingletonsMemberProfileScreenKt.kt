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
   * Each val captures nothing, so every recomposition gets the same lambda instance. Compose can
   * then treat the slot argument as unchanged instead of seeing a new lambda each time.
   */
  internal val `lambda$1116790943`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
  }

  internal val `lambda$_1234552948`: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, contentDescription = "More")
  }

  internal val `lambda$_1859400267`: @Composable () -> Unit = {
    Text("Edit details")
  }

  internal val `lambda$_147084948`: @Composable () -> Unit = {
    Text("Update weight")
  }

  internal val `lambda$2108418861`: @Composable () -> Unit = {
    Text("Resend welcome email")
  }

  internal val `lambda$68955374`: @Composable () -> Unit = {
    Text("Reissue pass (revoke old QR)")
  }

  /**
   * The LazyItemScope receiver limits these to item content inside a lazy list. They cannot be
   * passed to a plain Column slot.
   */
  internal val `lambda$2120670624`: @Composable LazyItemScope.() -> Unit = {
    SectionHeader("Payments")
  }

  internal val `lambda$373652833`: @Composable LazyItemScope.() -> Unit = {
    SectionHeader("Messages")
  }

  internal val `lambda$_1318486080`: @Composable LazyItemScope.() -> Unit = {
    Text(
      "Nothing sent yet",
      modifier = Modifier.padding(horizontal = 16.dp),
      color = GymColors.Muted,
    )
  }

  internal val `lambda$_1373364958`: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(48.dp))
  }

  /**
   * The RowScope receiver matches the content slot of Material 3 buttons, so these fit only where
   * a button-style row is expected.
   */
  internal val `lambda$_616225616`: @Composable RowScope.() -> Unit = {
    Text("Close")
  }

  internal val `lambda$1887116376`: @Composable RowScope.() -> Unit = {
    Text("Continue")
  }

  internal val `lambda$_1920777194`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val `lambda$1145875185`: @Composable () -> Unit = {
    Text("Are you sure?")
  }

  internal val `lambda$686668515`: @Composable RowScope.() -> Unit = {
    Text("Share pass")
  }

  /**
   * Screen readers announce these descriptions, so the month arrows need them even with no visible
   * text.
   */
  internal val `lambda$1541141648`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous month")
  }

  internal val `lambda$_327345223`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next month")
  }

  internal val `lambda$_1079944289`: @Composable RowScope.() -> Unit = {
    Text("Void")
  }

  internal val `lambda$564292256`: @Composable RowScope.() -> Unit = {
    Text("Save")
  }

  internal val `lambda$1511330142`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val `lambda$_1152223815`: @Composable () -> Unit = {
    Text("Update weight")
  }

  /**
   * This only labels the field as kilograms. It does not convert the entered value.
   */
  internal val `lambda$1294017854`: @Composable () -> Unit = {
    Text("kg")
  }
}
