/*
 * Keeps fixed composable lambdas for the authentication screens. The text-field labels take no
 * receiver. The button contents take a RowScope receiver, so they fit row-scoped slots such as a
 * button body. Because they are properties of an object, each lambda is created once and the same
 * instance is reused on every recomposition.
 */
package app.telnorel.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.telnorel.ui.theme.GymColors

internal object ComposableSingletonsAuthScreens {
  val emailLabel: @Composable() () -> Unit = {
      Text("Email")
    }

  val passwordLabel: @Composable() () -> Unit = {
      Text("Password")
    }

  /**
   * The icon's content description is null because the text beside it already labels the button.
   * The icon and text share the muted colour, with an 8 dp gap between them.
   */
  val scannerSetupButtonContent: @Composable() RowScope.() -> Unit = {
      Icon(
      imageVector = Icons.Rounded.QrCodeScanner,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
      tint = GymColors.muted,
      )
      Spacer(Modifier.width(8.dp))
      Text("Set up this phone as the front-desk scanner", color = GymColors.muted)
    }

  val backToSignInButtonText: @Composable() RowScope.() -> Unit = {
      Text("Back to sign in")
    }

  val newPasswordLabel: @Composable() () -> Unit = {
      Text("New password")
    }

  val repeatPasswordLabel: @Composable() () -> Unit = {
      Text("Repeat password")
    }

  val saveAndContinueButtonText: @Composable() RowScope.() -> Unit = {
      Text("Save and continue", fontWeight = FontWeight.Bold)
    }

  /**
   * This lambda and messageSignOutButtonText have identical content but are separate instances, so
   * editing one leaves the other unchanged.
   */
  val resetPasswordSignOutButtonText: @Composable() RowScope.() -> Unit = {
      Text("Sign out")
    }

  val messageSignOutButtonText: @Composable() RowScope.() -> Unit = {
      Text("Sign out")
    }
}
