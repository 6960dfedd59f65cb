/*
 * Holds two fixed composable lambdas for the onboarding screens, each created once as an object
 * property. One is a lone back-arrow icon. The other is the row content of a button that shows a
 * text label followed by a right arrow.
 */
package app.telnorel.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.telnorel.ui.theme.GymColors

internal object ComposableSingletonsOnboardingScreens {
  /**
   * Only the icon is rendered here, so its "Back" description is the sole accessible label.
   */
  val backIcon: @Composable() () -> Unit = {
      Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back")
    }

  /**
   * The auto-mirrored arrow flips in right-to-left layouts. It has no description because the
   * preceding text already labels the button.
   */
  val howItWorksButtonContent: @Composable() RowScope.() -> Unit = {
      Text("How TelnoRel works", color = GymColors.text, fontWeight = FontWeight.SemiBold)
      Spacer(Modifier.width(4.dp))
      Icon(
      imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
      contentDescription = null,
      tint = GymColors.muted,
      )
    }
}
