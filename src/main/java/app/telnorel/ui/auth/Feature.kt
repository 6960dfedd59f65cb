/*
 * Holds one feature entry's icon, title and body text, plus an optional tint that defaults to
 * null.
 */
package app.telnorel.ui.auth

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class Feature(
  val icon: ImageVector,
  val title: String,
  val body: String,
  val tint: Color? = null,
)
