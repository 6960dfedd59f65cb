/*
 * Opens WhatsApp with a message for an alert's member and, if that worked, logs the message with
 * the gym service in the background. The text comes from the loaded WhatsApp template that matches
 * the alert kind.
 */
package app.telnorel.ui.home

import android.content.Context

import app.telnorel.AppContainer
import app.telnorel.data.Alert
import app.telnorel.data.GymAccess
import app.telnorel.ui.messaging.fillTemplate
import app.telnorel.ui.messaging.openWhatsApp
import app.telnorel.ui.messaging.templateKindFor
import app.telnorel.ui.messaging.toTarget

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WhatsAppSender(
    private val alert: Alert,
    private val data: TodayData,
    private val gymAccess: GymAccess,
    private val context: Context,
    private val scope: CoroutineScope,
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() {
        val kind = templateKindFor(alert.kind)
        val template = data.whatsapp.firstOrNull { it.kind == kind }
        // With no matching template, the body "Hi {name}" is filled instead and the logged
        // template is null.
        val text = fillTemplate(template?.body ?: "Hi {name}", alert.toTarget(), gymAccess.name)
        // Only log the message when WhatsApp could be opened.
        if (openWhatsApp(context, alert.phone, text)) {
            // Logging errors are caught and dropped.
            scope.launch { runCatching { container.gym.logWhatsApp(alert.memberId, template, text) } }
        }
    }
}
