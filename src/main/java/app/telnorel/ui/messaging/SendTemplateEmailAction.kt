/*
 * Sends one template email to a single member, shows the outcome as a short toast, then clears the
 * busy flag and notifies the caller.
 */
package app.telnorel.ui.messaging

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import app.telnorel.data.GymRepository
import app.telnorel.data.friendly
import app.telnorel.data.Template

import kotlin.collections.listOf

internal suspend fun sendTemplateEmailAction(
    context: Context,
    onSent: () -> Unit,
    repository: GymRepository,
    target: MessageTarget,
    template: Template,
    busy: MutableState<Boolean>,
) {
    val result = runCatching {
        repository.sendEmail("template", listOf(target.memberId), null, template.id)
    }
    val e = result.exceptionOrNull()
    // When the call returns but sent is zero, the message falls back to the returned error text,
    // or to an unsubscribe hint if there is none.
    val msg = if (e == null) {
        val sendResult = result.getOrThrow()
        if (sendResult.sent > 0) {
            "Email sent"
        } else {
            sendResult.error ?: "Not sent (unsubscribed?)"
        }
    } else {
        friendly(e)
    }
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    // Both success and failure reach here, so busy is always reset and onSent runs after the
    // toast.
    busy.value = false
    onSent()
}
