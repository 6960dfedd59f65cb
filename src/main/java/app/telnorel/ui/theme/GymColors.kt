package app.telnorel.ui.theme

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * Colour tokens for the app. The brand accent ([Lime]) can be swapped at
 * runtime via [applyBrand]; the remaining tokens are fixed.
 */
object GymColors {
    // Default brand accent, used when no valid brand colour is set.
    val PlatformLime = Color(0xFFC8FF2E)

    // Compose-observable, so changing the brand recomposes everything that
    // reads [Lime] or [OnLime].
    private val brand = mutableStateOf(PlatformLime)

    /** Brand accent. */
    val Lime: Color get() = brand.value

    /** Content on top of [Lime]: near-black on a bright accent, white otherwise. */
    val OnLime: Color get() = if (brand.value.luminance() > 0.45f) Background else Color.White

    /** Set the brand colour from a colour string; null or invalid resets to [PlatformLime]. */
    fun applyBrand(hex: String?) {
        // parseColor throws on strings it can't read, such as "#GGG"; runCatching turns that into
        // null, so the elvis falls back to PlatformLime.
        brand.value = hex?.let {
            // parseColor returns an ARGB int, so "#RRGGBB" gets full alpha and "#AARRGGBB" keeps
            // its own alpha.
            runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull()
        } ?: PlatformLime
    }

    /** App canvas. */
    val Background = Color(0xFF0E1013)

    /**
     * Card surface, between Background and SurfaceHigh in brightness.
     */
    val Surface = Color(0xFF181B20)

    /** Raised surface. */
    val SurfaceHigh = Color(0xFF23262D)

    val Outline = Color(0xFF2E323A)
    val Text = Color(0xFFF5F5F0)
    val Muted = Color(0xFF9A9DA6)

    /** IN / allowed. */
    val In = Color(0xFF22C55E)

    /** OUT. */
    val Out = Color(0xFF3B82F6)

    /** DENIED. */
    val Denied = Color(0xFFEF4444)

    val Warn = Color(0xFFF59E0B)

    // The same tokens under the lower-case names most screens use (JVM names kept apart).
    @get:JvmName("limeToken") val lime get() = Lime
    @get:JvmName("onLimeToken") val onLime get() = OnLime
    @get:JvmName("backgroundToken") val background get() = Background
    @get:JvmName("surfaceToken") val surface get() = Surface
    @get:JvmName("surfaceHighToken") val surfaceHigh get() = SurfaceHigh
    @get:JvmName("outlineToken") val outline get() = Outline
    @get:JvmName("textToken") val text get() = Text
    @get:JvmName("mutedToken") val muted get() = Muted
    @get:JvmName("inToken") val `in` get() = In
    @get:JvmName("outToken") val out get() = Out
    @get:JvmName("deniedToken") val denied get() = Denied
    @get:JvmName("warnToken") val warn get() = Warn
}
