/*
 * Flips a member's TV visibility by sending the opposite of the passed overview's tvHidden.
 */
package app.telnorel.ui.members

import app.telnorel.data.GymRepository
import app.telnorel.data.MemberOverview
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun toggleTvHidden(repository: GymRepository, memberId: String, member: MemberOverview) {
    // The JSON holds only tv_hidden: tvHidden true sends false.
    repository.updateMember(memberId, buildJsonObject {
        put("tv_hidden", !member.tvHidden)
    })
}
