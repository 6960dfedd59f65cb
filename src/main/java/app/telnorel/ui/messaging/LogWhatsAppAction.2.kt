package app.telnorel.ui.messaging

import androidx.compose.runtime.MutableState
import app.telnorel.data.GymRepository
import app.telnorel.data.Template

// Records a sent WhatsApp message with the selected template; failures are ignored.
internal suspend fun logWhatsAppAction(
    repo: GymRepository,
    t: MessageTarget,
    text: String,
    templateState: MutableState<Template?>
) {
    // Errors are discarded, so a failed log never reaches the caller.
    runCatching {
        // The template is read at call time and may be null.
        repo.logWhatsApp(t.memberId, templateState.value, text)
    }
}
