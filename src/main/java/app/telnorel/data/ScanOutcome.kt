package app.telnorel.data

/** Outcome of a scan: done with a result, failed with a message, or queued. */
sealed interface ScanOutcome {
    data class Done(val result: ScanResult) : ScanOutcome
    data class Failed(val message: String) : ScanOutcome
    /**
     * Queued carries no data, so one shared object serves every queued scan.
     */
    data object Queued : ScanOutcome
}
