package app.telnorel.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Ships each scan to `scan_check_in` tagged with a client-generated `clientRef`; if the
 * network is down at the moment of scan, the check-in is appended to the offline queue
 * and [flush]ed later.
 */
class ScanRepository(
    private val supabase: SupabaseClient,
    private val queue: OfflineQueue,
) {
    /** Scan immediately; if offline, queue the check-in for later [flush]. */
    suspend fun scan(token: String? = null, memberId: String? = null, method: String): ScanOutcome {
        // Built before the attempt so a queued check-in replays with the same clientRef and the
        // original scan time, not the replay time.
        val item = PendingScan(
            clientRef = UUID.randomUUID().toString(),
            token = token,
            memberId = memberId,
            method = method,
            at = Instant.now().toString(),
        )
        return try {
            ScanOutcome.Done(submit(item))
        } catch (e: Exception) {
            // Only network errors are queued; any other failure returns to the caller at once and
            // is never retried.
            if (e.isNetworkError()) {
                queue.add(item)
                ScanOutcome.Queued
            } else {
                ScanOutcome.Failed(e.friendly())
            }
        }
    }

    /** Replay queued check-ins; returns how many remain queued. */
    suspend fun flush(): Int {
        // Replays in queue order; a network failure stops the loop, leaving that item and every
        // later one queued.
        for (item in queue.all()) {
            try {
                submit(item)
                queue.remove(item.clientRef)   // server now has it — clear locally
            } catch (e: Exception) {
                if (e.isNetworkError()) break   // still down — keep it queued, stop replaying
                queue.remove(item.clientRef)    // non-network failure — drop, don't loop forever
            }
        }
        return queue.size()
    }

    suspend fun pendingCount(): Int = queue.size()

    /** Overrides a check-in via `override_check_in`. */
    suspend fun `override`(checkInId: String) {
        supabase.postgrest.rpc("override_check_in", buildJsonObject { put("p_check_in", checkInId) })
    }

    /** Face-gallery rows for the given gym. */
    suspend fun faceGallery(gymId: String): List<FaceGalleryRow> =
        supabase.postgrest.rpc("face_gallery", buildJsonObject { put("p_gym", gymId) })
            .decodeList<FaceGalleryRow>()

    private suspend fun submit(scan: PendingScan): ScanResult =
        supabase.postgrest.rpc(
            "scan_check_in",
            buildJsonObject {
                // Absent token or member is left out of the payload instead of being sent as null.
                if (scan.token != null) put("p_token", scan.token)
                if (scan.memberId != null) put("p_member", scan.memberId)
                put("p_method", scan.method)
                put("p_client_ref", scan.clientRef)
                put("p_at", scan.at)
            },
        ).decodeAs<ScanResult>()
}
