package app.telnorel.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.sp

/** Font family for figures. */
val Numbers: GenericFontFamily = FontFamily.SansSerif

/** Material 3 defaults with heavier weights on a few display/title styles. */
private val base = Typography()
/**
 * copy overrides only the four styles named; every other style keeps its Material 3 default size
 * and weight.
 */
private val typography = base.copy(
    displaySmall = base.displaySmall.copy(fontWeight = FontWeight.Black),
    headlineMedium = base.headlineMedium.copy(fontWeight = FontWeight.Bold),
    titleLarge = base.titleLarge.copy(fontWeight = FontWeight.Bold),
    titleMedium = base.titleMedium.copy(fontWeight = FontWeight.SemiBold),
)

/** Large stat figures. */
val StatNumber = TextStyle(
    fontFamily = Numbers,
    fontWeight = FontWeight.Black,
    fontSize = 34.sp,
    letterSpacing = (-0.5).sp,
)

/** Material 3 scheme fed from the gym tokens, so stock widgets match. */
private fun scheme(): ColorScheme = darkColorScheme(
    primary = GymColors.Lime,
    onPrimary = GymColors.OnLime,
    // Lime at 25% alpha composited over the canvas.
    primaryContainer = GymColors.Lime.copy(alpha = 0.25f).compositeOver(GymColors.Background),
    onPrimaryContainer = GymColors.Lime,
    secondary = Color(0xFFFF6A2B),
    onSecondary = GymColors.OnLime,
    background = GymColors.Background,
    onBackground = GymColors.Text,
    surface = GymColors.Background,
    onSurface = GymColors.Text,
    surfaceVariant = GymColors.SurfaceHigh,
    onSurfaceVariant = GymColors.Muted,
    surfaceContainerLowest = GymColors.Background,
    surfaceContainerLow = GymColors.Surface,
    surfaceContainer = GymColors.Surface,
    surfaceContainerHigh = GymColors.SurfaceHigh,
    surfaceContainerHighest = Color(0xFF2A2D35),
    outline = GymColors.Outline,
    outlineVariant = GymColors.Outline,
    error = GymColors.Denied,
)

/**
 * scheme() is rebuilt on each recomposition, not cached, so primary, onPrimary and the composited
 * primaryContainer follow the current brand. PlatformLime has a luminance of about 0.84, above the
 * 0.45 cut-off, so onPrimary and onSecondary resolve to the near-black canvas colour.
 */
@Composable
fun GymTheme(content: @Composable () -> Unit) {
    // scheme() reads the mutable brand colour, so a brand change recomposes the theme.
    MaterialTheme(colorScheme = scheme(), typography = typography, content = content)
}
