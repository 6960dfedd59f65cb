package app.telnorel.ui.members

import app.telnorel.data.GymRepository

suspend fun sendWelcomeEmail(repository: GymRepository, memberId: String) {
    val result = repository.sendEmail("welcome", listOf(memberId))
    // A zero sent count throws, using the server error text or "Not sent".
    if (result.sent == 0) {
        error(result.error ?: "Not sent")
    }
}
