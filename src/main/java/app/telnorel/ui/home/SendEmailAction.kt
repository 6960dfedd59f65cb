/*
 * Emails one alert's member from a template, toasts the outcome, then clears the emailing state.
 */
package app.telnorel.ui.home

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import app.telnorel.AppContainer
import app.telnorel.data.Alert
import app.telnorel.data.friendly

internal class SendEmailAction(
    private val context: Context,
    private val container: AppContainer,
    private val kind: String,
    private val alert: Alert,
    private val emailing: MutableState<Alert?>,
) {
    /** Sends the gym's "kind" email template to this member. */
    suspend operator fun invoke() {
        // Failures, including a missing template, become friendly text, so the toast and the reset
        // still run.
        val text = runCatching {
            val template = container.gym.templates("email").firstOrNull { it.kind == kind }
                ?: error("No email template for $kind")
            val r = container.gym.sendEmail(mode = "template", memberIds = listOf(alert.memberId), templateId = template.id)
            // At least one sent counts as success; otherwise the service's error or "Not sent" is
            // shown.
            if (r.sent > 0) "Email sent" else r.error ?: "Not sent"
        }.getOrElse { friendly(it) }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        emailing.value = null
    }
}
