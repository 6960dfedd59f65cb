/*
 * Records a manual check-in, throwing IllegalStateException when the scan result is denied or
 * ignored.
 */
package app.telnorel.ui.members

import app.telnorel.data.GymRepository

suspend fun checkInManually(repository: GymRepository, memberId: String) {
    val scan = repository.manualCheckIn(memberId)
    if (scan.result == "denied") error("Membership expired — renew first")
    if (scan.result == "ignored") error("Just scanned — wait 2 minutes")
}
