/*
 * Records a weight in kilograms for one member through the repository.
 */
package app.telnorel.ui.members

import app.telnorel.data.GymRepository

suspend fun logWeightEntry(repository: GymRepository, memberId: String, kg: Double) {
    repository.logWeight(memberId, kg)
}
