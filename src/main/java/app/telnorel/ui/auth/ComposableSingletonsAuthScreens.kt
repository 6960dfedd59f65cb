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

/**
 * Every value here captures no state, so a single shared instance can serve each call site and
 * every recomposition.
 */
internal object ComposableSingletonsAuthScreens {
  val `lambda-1`: @Composable() () -> Unit = {
      Text("Email")
    }

  val `lambda-2`: @Composable() () -> Unit = {
      Text("Password")
    }

  /**
   * Runs in a Row scope: an 18 dp muted icon, an 8 dp gap, then muted text. The icon has no
   * description because the text beside it already says what it means.
   */
  val `lambda-3`: @Composable() RowScope.() -> Unit = {
      Icon(
      imageVector = Icons.Rounded.QrCodeScanner,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
      tint = GymColors.muted,
      )
      Spacer(Modifier.width(8.dp))
      Text("Set up this phone as the front-desk scanner", color = GymColors.muted)
    }

  val `lambda-4`: @Composable() RowScope.() -> Unit = {
      Text("Back to sign in")
    }

  val `lambda-5`: @Composable() () -> Unit = {
      Text("New password")
    }

  val `lambda-6`: @Composable() () -> Unit = {
      Text("Repeat password")
    }

  val `lambda-7`: @Composable() RowScope.() -> Unit = {
      Text("Save and continue", fontWeight = FontWeight.Bold)
    }

  val `lambda-8`: @Composable() RowScope.() -> Unit = {
      Text("Sign out")
    }

  val `lambda-9`: @Composable() RowScope.() -> Unit = {
      Text("Sign out")
    }
}
