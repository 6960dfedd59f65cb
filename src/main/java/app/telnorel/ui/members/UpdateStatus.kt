/*
 * Sets a member's status by sending a JSON object holding only the status field.
 */
package app.telnorel.ui.members

import app.telnorel.data.GymRepository
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun updateStatus(repository: GymRepository, memberId: String, next: String) {
    repository.updateMember(memberId, buildJsonObject { put("status", next) })
}
