/*
 * Holds the fixed pieces of messaging UI as composable lambdas: icons, button captions, field
 * labels and hint texts. Each value is an object property, so its lambda is created once, the
 * first time the object is used, and that same instance is reused wherever a screen passes it as a
 * slot. None of the lambdas captures state or takes parameters, so what each one draws never
 * changes. Values typed RowScope.() -> Unit fit row-scoped slots such as Material 3 button
 * content, while plain () -> Unit values fit slots without a receiver, such as labels and icons.
 */
package app.telnorel.ui.messaging

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsMessagingScreens {
    /**
     * Draws nothing, so it can fill a slot that requires a lambda when nothing should appear
     * there.
     */
    internal val emptyContent: @Composable () -> Unit = { }

    /**
     * The content description gives screen readers a spoken label for the arrow icon, which has no
     * visible text.
     */
    internal val backIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }

    internal val editTemplateHint: @Composable () -> Unit =
        { Text(text = "Edit the template itself under More → Templates") }

    internal val copyButtonText: @Composable RowScope.() -> Unit =
        { Text(text = "Copy") }

    internal val openWhatsAppButtonText: @Composable RowScope.() -> Unit =
        { Text(text = "Open WhatsApp", fontWeight = FontWeight.Bold) }

    internal val chooseTemplateButtonText: @Composable RowScope.() -> Unit =
        { Text(text = "Choose another template") }

    internal val finishButtonText: @Composable RowScope.() -> Unit =
        { Text(text = "Finish") }

    /**
     * Renders exactly what openWhatsAppButtonText renders, with the same text and bold weight, but
     * as a separate lambda instance.
     */
    internal val openWhatsAppButtonTextAlt: @Composable RowScope.() -> Unit =
        { Text(text = "Open WhatsApp", fontWeight = FontWeight.Bold) }

    /**
     * Renders the same caption as copyButtonText, as a separate lambda instance.
     */
    internal val copyButtonTextAlt: @Composable RowScope.() -> Unit =
        { Text(text = "Copy") }

    internal val skipButtonText: @Composable RowScope.() -> Unit =
        { Text(text = "Skip") }

    internal val broadcastSubjectLabel: @Composable () -> Unit = { Text(text = "Subject") }

    internal val broadcastMessageLabel: @Composable () -> Unit = { Text(text = "Message") }

    /**
     * The braces are shown to the user as literal text, and nothing in this lambda replaces them
     * with values.
     */
    internal val variablesHint: @Composable () -> Unit =
        {
            Text(
                text = "Variables: {name} {gym} {end_date} {days_left} {streak} {amount} {renew_link}",
            )
        }

    internal val quotaNote: @Composable () -> Unit =
        { Text(text = "Counts toward this month's email quota.") }

    internal val sendButtonText: @Composable RowScope.() -> Unit =
        { Text(text = "Send") }

    internal val cancelButtonText: @Composable RowScope.() -> Unit =
        { Text(text = "Cancel") }

    /**
     * Icons.Default refers to the filled icon set, so this draws the same glyph as
     * Icons.Filled.Add.
     */
    internal val addTemplateIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Add, contentDescription = "New template") }

    internal val whatsAppChipLabel: @Composable () -> Unit = { Text(text = "WhatsApp") }

    internal val emailChipLabel: @Composable () -> Unit = { Text(text = "Email") }

    internal val templateNameLabel: @Composable () -> Unit = { Text(text = "Name") }

    internal val templateSubjectLabel: @Composable () -> Unit = { Text(text = "Subject") }

    internal val templateMessageLabel: @Composable () -> Unit = { Text(text = "Message") }

    internal val saveButtonText: @Composable RowScope.() -> Unit =
        { Text(text = "Save") }

    internal val editorCancelButtonText: @Composable RowScope.() -> Unit =
        { Text(text = "Cancel") }
}
