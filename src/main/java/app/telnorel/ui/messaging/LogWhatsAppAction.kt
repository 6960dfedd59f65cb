package app.telnorel.ui.messaging

import androidx.compose.runtime.MutableState

import app.telnorel.data.GymRepository
import app.telnorel.data.Template

private suspend fun logWhatsAppAction(
    repository: GymRepository,
    target: MessageTarget,
    template: Template,
    textState: MutableState<String>,
) {
    // Any failure while logging is caught and dropped, so callers never see it.
    runCatching {
        val memberId = target.memberId
        val s = textState.value
        repository.logWhatsApp(memberId, template, s)
    }
}
