/*
 * Runs the container's scans.flush() in the background once a network is connected. enqueue
 * registers a one-time, network-constrained request as unique work; doWork succeeds when flush()
 * returns 0 and otherwise asks WorkManager to retry.
 */
package app.telnorel.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.telnorel.container

/** Replays the kiosk's offline check-ins once the network is back. */
class ScanSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        if (applicationContext.container.scans.flush() == 0) Result.success() else Result.retry()

    companion object {
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequestBuilder<ScanSyncWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // With KEEP, a scan-sync job that is already pending or running stays in place and
            // this request is dropped, so repeated calls don't queue duplicates.
            WorkManager.getInstance(context).enqueueUniqueWork("scan-sync", ExistingWorkPolicy.KEEP, request)
        }
    }
}
