/*
 * Sends the welcome email to one member through the repository, either showing the outcome in a
 * long toast or throwing when nothing was sent.
 */
package app.telnorel.ui.members

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import app.telnorel.data.CreatedMember
import app.telnorel.data.GymRepository
import app.telnorel.data.SendResult
import app.telnorel.data.friendly

/** Result toast after registering (welcome email or failure reason). */
internal suspend fun sendWelcomeEmail(
    context: Context, repo: GymRepository, created: CreatedMember, emailState: MutableState<String>,
) {
    // Exceptions become a failure result, so a toast is still shown.
    val res = runCatching { repo.sendEmail("welcome", listOf(created.memberId)) }
    // Zero sent with no error text gives the generic message, and the address shown is the trimmed
    // form field.
    val resolved = res.fold(
        onSuccess = { result: SendResult ->
            if (result.sent > 0) "Welcome email sent to ${emailState.value.trim()}" else result.error ?: "Welcome email not sent"
        },
        onFailure = { it.friendly() },
    )
    Toast.makeText(context, resolved, Toast.LENGTH_LONG).show()
}

suspend fun sendWelcomeEmail(repository: GymRepository, memberId: String) {
    val result = repository.sendEmail("welcome", listOf(memberId))
    if (result.sent == 0) {
        // Throws IllegalStateException with the repository's reason, or "Not sent" if it gives
        // none.
        error(result.error ?: "Not sent")
    }
}
