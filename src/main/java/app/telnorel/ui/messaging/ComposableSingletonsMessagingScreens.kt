package app.telnorel.ui.messaging

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Every value here captures no state, so one shared instance is reused on each recomposition and
 * slot arguments keep a stable identity.
 */
internal object ComposableSingletonsMessagingScreens {
    /**
     * Draws nothing, so a slot can be filled without showing content.
     */
    internal val `lambda$-135416672`: @Composable () -> Unit = { }

    /**
     * The auto-mirrored arrow flips direction in right-to-left layouts, and the description is
     * what screen readers announce.
     */
    internal val `lambda$1060861323`: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }

    internal val `lambda$-1626584915`: @Composable () -> Unit =
        { Text(text = "Edit the template itself under More → Templates") }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these labels lay out
     * inside the button's row.
     */
    internal val `lambda$1794328335`: @Composable RowScope.() -> Unit =
        { Text(text = "Copy") }

    internal val `lambda$1123938189`: @Composable RowScope.() -> Unit =
        { Text(text = "Open WhatsApp", fontWeight = FontWeight.Bold) }

    internal val `lambda$-1220132380`: @Composable RowScope.() -> Unit =
        { Text(text = "Choose another template") }

    internal val `lambda$-1819191554`: @Composable RowScope.() -> Unit =
        { Text(text = "Finish") }

    internal val `lambda$-1983684948`: @Composable RowScope.() -> Unit =
        { Text(text = "Open WhatsApp", fontWeight = FontWeight.Bold) }

    internal val `lambda$1159338890`: @Composable RowScope.() -> Unit =
        { Text(text = "Copy") }

    internal val `lambda$-509309951`: @Composable RowScope.() -> Unit =
        { Text(text = "Skip") }

    internal val `lambda$-810303065`: @Composable () -> Unit = { Text(text = "Subject") }

    internal val `lambda$1282940510`: @Composable () -> Unit = { Text(text = "Message") }

    /**
     * Kotlin interpolates only the dollar sign, so these braces are shown literally as placeholder
     * names.
     */
    internal val `lambda$2015985323`: @Composable () -> Unit =
        {
            Text(
                text = "Variables: {name} {gym} {end_date} {days_left} {streak} {amount} {renew_link}",
            )
        }

    internal val `lambda$2139136472`: @Composable () -> Unit =
        { Text(text = "Counts toward this month's email quota.") }

    internal val `lambda$1058550608`: @Composable RowScope.() -> Unit =
        { Text(text = "Send") }

    internal val `lambda$624045010`: @Composable RowScope.() -> Unit =
        { Text(text = "Cancel") }

    internal val `lambda$-1615025243`: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Add, contentDescription = "New template") }

    internal val `lambda$48746647`: @Composable () -> Unit = { Text(text = "WhatsApp") }

    internal val `lambda$1588787136`: @Composable () -> Unit = { Text(text = "Email") }

    internal val `lambda$-193775866`: @Composable () -> Unit = { Text(text = "Name") }

    internal val `lambda$-66613237`: @Composable () -> Unit = { Text(text = "Subject") }

    internal val `lambda$-242575441`: @Composable () -> Unit = { Text(text = "Message") }

    internal val `lambda$-2112354018`: @Composable RowScope.() -> Unit =
        { Text(text = "Save") }

    internal val `lambda$814152668`: @Composable RowScope.() -> Unit =
        { Text(text = "Cancel") }
}
