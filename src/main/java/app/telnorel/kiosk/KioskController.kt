package app.telnorel.kiosk

import android.content.Context
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.telnorel.container
import app.telnorel.data.GymAccess
import app.telnorel.data.ScanOutcome
import app.telnorel.data.ScanRepository
import app.telnorel.data.ScanResult
import androidx.camera.core.ImageProxy
import app.telnorel.face.FaceAnalyzer
import app.telnorel.face.FaceEmbedder
import app.telnorel.face.FaceFrame
import app.telnorel.face.FaceMatcher
import app.telnorel.work.ScanSyncWorker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Turns QR reads and face embeddings from the camera into check-ins: debounces repeats, submits scans
 * and holds the result card on screen.
 *
 * While a card is up or a submit is in flight, [accepting] is false and incoming reads are ignored.
 */
class KioskController(
    private val context: Context,
    private val gym: GymAccess,
    private val scope: CoroutineScope,
) {
    private val scans: ScanRepository = context.container.scans
    private val feedback = Feedback()

    /** The result card on screen, null when the kiosk is idle/scanning. Compose reads this directly. */
    var card by mutableStateOf<KioskCard?>(null)
        internal set
    var hint by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
        private set
    var pending by mutableIntStateOf(0)
        private set
    var faceStatus by mutableStateOf(FaceStatus.Off)
        private set
    val matcher: FaceMatcher? get() = matcherRef
    val accepting: Boolean get() = card == null && !busy

    private var matcherRef: FaceMatcher? = null
    val embedder: FaceEmbedder? = if (gym.faceEnabled) FaceEmbedder.get(context) else null
    private var galleryLoadedAt = 0L

    // The same QR token read again within a short window is treated as a repeat and ignored.
    private var lastToken: String? = null
    private var lastTokenAt = 0L
    private var cardJob: Job? = null

    // A face must match the same member on two reads close together before it is submitted, and after
    // an accepted face check-in that member is quiet for FACE_COOLDOWN_MS.
    private var candidate: String? = null
    private var candidateAt = 0L
    private var faceMisses = 0
    private val faceCooldown = mutableMapOf<String, Long>()

    enum class FaceStatus { Off, NoModel, Loading, Ready, Empty }

    fun start() {
        // Replay anything that didn't make it up during a previous session or an outage.
        scope.launch { pending = scans.flush() }
        if (!gym.faceEnabled) return
        if (embedder == null) {
            faceStatus = FaceStatus.NoModel
            return
        }
        scope.launch {
            while (isActive) {
                reloadGallery()
                delay(2 * 60_000)
            }
        }
    }

    private suspend fun reloadGallery() {
        val emb = embedder ?: return
        // Loading is shown only before the first gallery, so periodic reloads don't hide a working
        // matcher. A failed fetch keeps the previous matcher and status until the next two-minute
        // pass.
        if (matcherRef == null) faceStatus = FaceStatus.Loading
        runCatching { scans.faceGallery(gym.gymId) }
            .onSuccess {
                matcherRef = FaceMatcher(it, emb.modelVersion)
                faceStatus = if (matcherRef!!.size == 0) FaceStatus.Empty else FaceStatus.Ready
                galleryLoadedAt = System.currentTimeMillis()
                Log.d("KioskFace", "gallery loaded: ${it.size} rows, ${matcherRef!!.size} members for model ${emb.modelVersion}")
            }
    }

    /** A QR string decoded from the camera. */
    fun onQr(raw: String) {
        if (!accepting || !gym.qrEnabled) return
        val now = System.currentTimeMillis()
        if (raw == lastToken && now - lastTokenAt < 5_000) return
        // Recorded before the prefix check, so a non-pass QR held in view shows its problem card
        // once per 5s rather than on every frame.
        lastToken = raw
        lastTokenAt = now
        // A QR without the pass prefix isn't a gym pass: say so instead of submitting it.
        if (!raw.startsWith("q.")) {
            show(KioskCard.Problem("Not a gym pass", "Show the QR code from your welcome email or pass page."), 2500)
            feedback.denied()
            return
        }
        submit(token = raw, method = "qr")
    }

    /** A face embedding computed from the camera. */
    fun onFace(embedding: FloatArray) {
        if (!accepting) return
        val match = matcherRef?.match(embedding)
        if (match == null) {
            // Only every fourth consecutive miss reacts; any match resets the count.
            if (++faceMisses >= 4) {
                faceMisses = 0
                // Members may have enrolled since the gallery was loaded; refetch it, at most every 30s.
                if (System.currentTimeMillis() - galleryLoadedAt > 30_000) {
                    scope.launch { reloadGallery() }
                }
                hint = if (gym.qrEnabled) "Not recognised — please show your QR pass"
                else "Not recognised — please see the front desk"
            }
            return
        }
        faceMisses = 0
        val now = System.currentTimeMillis()
        if ((faceCooldown[match.memberId] ?: 0L) > now) return // quiet window after an accepted face check-in
        // Two reads of the same member count only if at most 2s apart: reads at t=0 and t=1500
        // submit, but a read at t=2500 just restarts the pair from there.
        if (candidate == match.memberId && now - candidateAt <= 2_000) {
            candidate = null
            // The cooldown is set when the face scan is submitted, before the outcome is known, so
            // it also applies when that scan is denied, queued or fails.
            faceCooldown[match.memberId] = now + FACE_COOLDOWN_MS
            submit(memberId = match.memberId, method = "face")
        } else {
            candidate = match.memberId
            candidateAt = now
        }
    }

    private fun submit(token: String? = null, memberId: String? = null, method: String) {
        // Set before launching so `accepting` turns false at once and the next camera frame is
        // ignored.
        busy = true
        hint = null
        scope.launch {
            when (val outcome = scans.scan(token, memberId, method)) {
                is ScanOutcome.Done -> handle(outcome.result)
                ScanOutcome.Queued -> {
                    // Offline: let them in; the scan is queued for replay.
                    feedback.checkIn()
                    pending = scans.pendingCount()
                    ScanSyncWorker.enqueue(context)
                    show(KioskCard.Queued, 2500)
                }
                is ScanOutcome.Failed -> {
                    feedback.denied()
                    show(KioskCard.Problem("Couldn't check in", outcome.message), 3000)
                }
            }
            // The card is already up by now, so `accepting` stays false until it times out or is
            // dismissed.
            busy = false
            // Try to drain the backlog while there is one.
            if (pending > 0) pending = scans.flush()
        }
    }

    /** The face path of a camera frame: a ready face is embedded and matched; otherwise its hint. */
    suspend fun analyzeFace(image: ImageProxy, analyzer: FaceAnalyzer): String? = when (val frame = analyzer.analyze(image)) {
        is FaceFrame.Ready -> {
            embedder?.let { onFace(it.embed(frame.crop)) }
            null
        }
        is FaceFrame.Tracking -> frame.hint
        FaceFrame.MultipleFaces -> "One person at a time"
        FaceFrame.NoFace -> null
    }

    private fun handle(scan: ScanResult) {
        when (scan.result) {
            "in" -> feedback.checkIn()
            "out" -> feedback.checkOut()
            "denied" -> feedback.denied()
            // Repeated and ignored scans get the softer tone.
            "duplicate", "ignored" -> feedback.soft()
            else -> {
                feedback.denied()
                show(KioskCard.Problem("Pass not valid", "This pass was replaced or belongs to another gym. Ask the front desk."), 3000)
                return
            }
        }
        // Denied cards stay up for 6s; every other result stays up for 3s.
        show(KioskCard.Result(scan), if (scan.result == "denied") 6000 else 3000)
    }

    /** Overrides the given check-in and shows the current result card as checked in. */
    fun override(checkInId: String) {
        scope.launch {
            runCatching { scans.override(checkInId) }
                .onSuccess {
                    feedback.checkIn()
                    // The card stays up, flipped to "in".
                    (card as? KioskCard.Result)?.scan?.let { updated ->
                        show(KioskCard.Result(updated.copy(result = "in")), 3000)
                    }
                }
                .onFailure { show(KioskCard.Problem("Override failed", it.message ?: ""), 3000) }
        }
    }

    fun dismiss() {
        // Stops the pending timer so it can't clear a card shown after this.
        cardJob?.cancel()
        card = null
    }

    private fun show(newCard: KioskCard, forMs: Long) {
        // Cancels the previous timer so it can't clear this newer card early.
        cardJob?.cancel()
        card = newCard
        cardJob = scope.launch {
            delay(forMs)
            card = null
        }
    }

    fun release() = feedback.release()

    companion object {
        const val FACE_COOLDOWN_MS = 180_000L
    }
}
