package app.telnorel.data

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import java.io.File

/**
 * File-backed queue of scans that have not reached the backend yet.
 *
 * One JSON array at `filesDir/pending_scans.json`, written via a tmp file and a rename. All access
 * is serialized by an internal mutex.
 */
class OfflineQueue(context: Context) {
    private val file = File(context.filesDir, "pending_scans.json")
    private val mutex = Mutex()
    private val serializer = ListSerializer(PendingScan.serializer())

    suspend fun add(scan: PendingScan) = mutex.withLock {
        // Reading and writing under one lock keeps two concurrent adds from both reading the old
        // list and dropping each other's entry.
        write(read() + scan)
    }

    suspend fun all(): List<PendingScan> = mutex.withLock { read() }

    /** Remove entries whose [PendingScan.clientRef] equals [clientRef]. */
    suspend fun remove(clientRef: String) = mutex.withLock {
        // Every entry with that clientRef is dropped.
        write(read().filterNot { it.clientRef == clientRef })
    }

    suspend fun size(): Int = mutex.withLock { read().size }

    // A missing or unreadable file is treated as an empty queue.
    private fun read(): List<PendingScan> {
        if (!file.exists()) return emptyList()
        return runCatching { appJson.decodeFromString(serializer, file.readText()) }.getOrDefault(emptyList())
    }

    private fun write(items: List<PendingScan>) {
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(appJson.encodeToString(serializer, items))
        // The rename swaps in the finished array at once, so an interrupted write leaves the
        // previous file readable.
        tmp.renameTo(file)
    }
}
