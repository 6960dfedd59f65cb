/*
 * Two overloads log a WhatsApp message through the repository, differing in whether the text or
 * the template is read from Compose state when called; any exception the repository throws is
 * discarded by runCatching.
 */
package app.telnorel.ui.messaging

import androidx.compose.runtime.MutableState

import app.telnorel.data.GymRepository
import app.telnorel.data.Template

/**
 * Reads textState.value only at call time, so the logged text is whatever the field holds at that
 * moment.
 */
private suspend fun logWhatsAppAction(
    repository: GymRepository,
    target: MessageTarget,
    template: Template,
    textState: MutableState<String>,
) {
    runCatching {
        repository.logWhatsApp(target.memberId, template, textState.value)
    }
}

// Records a sent WhatsApp message with the selected template; failures are ignored.
internal suspend fun logWhatsAppAction(
    repo: GymRepository,
    target: MessageTarget,
    text: String,
    templateState: MutableState<Template?>
) {
    runCatching {
        repo.logWhatsApp(target.memberId, templateState.value, text)
    }
}
