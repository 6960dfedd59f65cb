/*
 * Voids a check-in through the repository, passing only its id.
 */
package app.telnorel.ui.members

import app.telnorel.data.CheckIn
import app.telnorel.data.GymRepository

suspend fun voidCheckInRecord(repository: GymRepository, checkIn: CheckIn) {
    repository.voidCheckIn(checkIn.id)
}
