/*
 * Emails the selected template to each target's member id and reports the counts in a toast. It
 * then clears the busy flag and pops the screen, whatever the result.
 */
package app.telnorel.ui.messaging

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import app.telnorel.data.GymRepository
import app.telnorel.data.Template
import app.telnorel.data.friendly

// Sends the chosen template to the targets, reports the outcome and leaves the screen.
internal suspend fun sendTemplateEmail(
    context: Context, nav: NavHostController, repo: GymRepository,
    targets: List<MessageTarget>, template: MutableState<Template?>, busy: MutableState<Boolean>
) {
    val result = runCatching {
        val ids = targets.map { it.memberId }
        // A null selection throws inside runCatching, so it shows up as the toast message.
        val tpl = template.value!!
        repo.sendEmail("template", memberIds = ids, templateId = tpl.id)
    }
    // For example, 5 sent, 0 failed and 1 skipped gives "Sent 5, 1 unsubscribed".
    val msg = result.map {
        "Sent ${it.sent}" +
            (if (it.failed > 0) ", ${it.failed} failed" else "") +
            (if (it.skipped > 0) ", ${it.skipped} unsubscribed" else "")
    }.getOrElse { it.friendly() }
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    busy.value = false
    nav.popBackStack()
}
