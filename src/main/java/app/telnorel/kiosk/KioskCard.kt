package app.telnorel.kiosk

import app.telnorel.data.ScanResult

/** The card the kiosk shows over the camera after a scan. */
sealed interface KioskCard {
    data class Result(val scan: ScanResult) : KioskCard
    /** Offline: the check-in was saved and waits to sync. */
    data object Queued : KioskCard
    data class Problem(val title: String, val body: String) : KioskCard
}
