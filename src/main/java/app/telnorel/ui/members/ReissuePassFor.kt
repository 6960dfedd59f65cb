/*
 * Asks the repository to reissue the pass of one member.
 */
package app.telnorel.ui.members

import app.telnorel.data.GymRepository

suspend fun reissuePassFor(repository: GymRepository, memberId: String) {
    repository.reissuePass(memberId)
}
