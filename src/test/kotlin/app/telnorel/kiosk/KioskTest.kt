/*
 * Drives the kiosk as a front desk would. Most tests sign in as the owner, open the kiosk through
 * openKiosk and feed pass tokens or face vectors straight into the KioskController it returns.
 * They then check both the result cards on screen and the check-ins the backend stored. Offline
 * cases set StandInBackend.unreachable around one scan, so the check-in goes to the offline queue.
 * They clear it again before the replay they test runs: the next scan, ScanSyncWorker, or a fresh
 * kiosk start. One test drives LivenessTracker alone, with no screen.
 */
package app.telnorel.kiosk

import android.graphics.Rect
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.telnorel.Accounts
import app.telnorel.data.OfflineQueue
import app.telnorel.data.ScanResult
import app.telnorel.face.FaceMatcher
import app.telnorel.face.LivenessTracker
import com.google.mlkit.vision.face.Face
import io.github.jan.supabase.postgrest.postgrest
import java.time.OffsetDateTime
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.backend.StandInBackend

/** J30: the kiosk as KioskActivity runs it; QR text enters where the camera callback hands it. */
class KioskTest : KioskAppTest() {
    /**
     * The first openKiosk sets the PIN. A first scan checks a member in, and a scan of a member
     * already inside checks them out. A second scan moments after a check-in shows ALREADY IN
     * instead of checking out.
     */
    @Test
    fun firstRunSetsThePinThenPassesCheckInOutAndRepeat() {
        signIn(Accounts.owner)
        val ctl = openKiosk()
        assertTrue(runBlocking { app.container.prefs.hasKioskPin() })
        // issuePass returns the pass token, which the kiosk takes as QR text just as it would a
        // camera read.
        val sneha = runBlocking { app.container.gym.issuePass("m-expiring") }
        ctl.onQr(sneha)
        waitFor("Sneha Iyer"); dismiss("IN")
        ctl.onQr(RAHUL)
        waitFor("Rahul Verma"); dismiss("OUT")
        ctl.onQr(sneha)
        dismiss("ALREADY IN")
        // Rahul's OUT must have closed the latest check-in of m-inside, and Sneha's IN must be
        // tagged as a QR check-in.
        assertNotNull(checkIns("m-inside").last().outAt)
        assertEquals("qr", checkIns("m-expiring").last().method)
    }

    /**
     * An expired pass is refused. The override dialog rejects a PIN other than the kiosk's and
     * accepts the one set on first run.
     */
    @Test
    fun expiredPassIsDeniedAndOverrideNeedsTheRightPin() {
        signIn(Accounts.owner)
        val ctl = openKiosk()
        ctl.onQr(VIKRAM)
        waitFor("EXPIRED")
        node("Override / renew").performClick()
        waitFor("PIN").performTextInput("1111")
        node("OK").performClick()
        waitFor("Wrong PIN")
        // The refusal is already stored as a denied check-in while the PIN dialog is still open.
        assertTrue(checkIns("m-expired-5").last().denied)
        // The field is cleared first because performTextInput appends to the wrong PIN already
        // typed.
        node("PIN").performTextClearance()
        node("PIN").performTextInput(PIN)
        node("OK").performClick()
        waitFor("IN")
        // After the override, the same member's latest check-in is marked overridden and no longer
        // denied.
        checkIns("m-expired-5").last().let { assertTrue(it.overridden && !it.denied) }
    }

    /**
     * Text that is not a pass token gets its own card. After reissuePass, the old ARJUN token is
     * known but revoked.
     */
    @Test
    fun foreignQrAndReplacedPassAreRefused() {
        signIn(Accounts.owner)
        val ctl = openKiosk()
        ctl.onQr("https://example.com/not-a-pass")
        dismiss("NOT A GYM PASS")
        runBlocking { app.container.gym.reissuePass("m-active-1") }
        ctl.onQr(ARJUN)
        waitFor("PASS NOT VALID")
    }

    /**
     * With the backend unreachable, a scan is saved locally and counted as waiting. The next scan
     * made online sends it first, keeping the client ref and the time it was made.
     */
    @Test
    fun offlineCheckInIsSavedAndTheNextScanReplaysItWithItsRefAndTime() {
        signIn(Accounts.owner)
        val ctl = openKiosk()
        StandInBackend.unreachable = true
        ctl.onQr(ARJUN)
        waitFor("SAVED"); waitFor("1 to sync")
        // single() also asserts the queue holds exactly one entry; its ref and time are kept for
        // the checks below.
        val queued = runBlocking { OfflineQueue(app).all() }.single()
        StandInBackend.unreachable = false
        dismiss("SAVED")
        ctl.onQr(RAHUL)
        dismiss("OUT")
        // The counter disappearing shows the queue was emptied by the online scan.
        gone("1 to sync")
        val arjun = checkIns("m-active-1").last()
        // The times are compared as instants, so the same moment written with different offsets
        // still matches.
        assertEquals(OffsetDateTime.parse(queued.at).toInstant(), OffsetDateTime.parse(arjun.inAt).toInstant())
        // The backend knows the queued ref: sent again, it answers with the check-in the replay made
        // (a new ref this close would be a repeat).
        val again = runBlocking {
            app.container.supabase.postgrest.rpc("scan_check_in", buildJsonObject {
                put("p_token", ARJUN); put("p_method", "qr"); put("p_client_ref", queued.clientRef); put("p_at", queued.at)
            }).decodeAs<ScanResult>()
        }
        assertEquals("in" to arjun.id, again.result to again.checkInId)
    }

    /**
     * Two replay paths in turn. First the unique "scan-sync" work, which the saved scan enqueued.
     * Then a kiosk started while an entry is still queued.
     */
    @Test
    fun queuedCheckInsReplayByScanSyncWorkerAndOnKioskStart() {
        signIn(Accounts.owner)
        val ctl = openKiosk()
        StandInBackend.unreachable = true
        ctl.onQr(ARJUN)
        dismiss("SAVED")
        StandInBackend.unreachable = false
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("scan-sync").get().single()
        // The test driver runs the work only once its constraints are reported met, and the
        // executor set up in KioskAppTest runs it synchronously.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        until { WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        // Exactly one open check-in for the member shows the replay checked Arjun in once, not
        // twice.
        assertEquals(1, checkIns("m-active-1").count { it.outAt == null })

        StandInBackend.unreachable = true
        ctl.onQr(RAHUL)
        dismiss("SAVED")
        // The kiosk is torn down while Rahul's scan is still queued, so only the next openKiosk
        // can send it.
        kiosk.pause().stop().destroy()
        StandInBackend.unreachable = false
        openKiosk()
        until { runBlocking { app.container.scans.pendingCount() } == 0 }
        assertNotNull(checkIns("m-inside").last().outAt)
    }

    /**
     * In qr_face mode without a face model the kiosk says so and loads no gallery. A matcher built
     * from the stored gallery is injected so onFace can match.
     */
    @Test
    fun faceGymWithoutTheModelIsQrOnlyAndAGalleryVectorChecksIn() {
        signIn(Accounts.owner)
        // A unit-length vector, since 0.6² + 0.8² = 1. It is saved under "facenet-3", and the
        // injected matcher uses the same name.
        val vector = floatArrayOf(0.6f, 0.8f, 0f)
        runBlocking {
            app.container.gym.updateGym(buildJsonObject { put("checkin_mode", "qr_face") })
            app.container.gym.recordFaceConsent("m-expiring", true, "Sneha Iyer")
            app.container.gym.saveFaceEmbeddings("m-expiring", listOf(vector), "facenet-3")
            // Refreshing the session makes the new check-in mode visible before the kiosk opens.
            app.container.session.refresh()
        }
        val ctl = openKiosk()
        waitFor("model not installed", substring = true)
        // Without the model the kiosk loads no gallery; give it the matcher a loaded model builds.
        val gallery = runBlocking { app.container.scans.faceGallery("g-iron-temple") }
        // The private field is set by reflection, so this line breaks if matcherRef is renamed or
        // changes type.
        KioskController::class.java.getDeclaredField("matcherRef").apply { isAccessible = true }
            .set(ctl, FaceMatcher(gallery, "facenet-3"))
        // Two frames with the same vector are sent before a result card is expected.
        ctl.onFace(vector); ctl.onFace(vector)
        waitFor("Sneha Iyer"); waitFor("IN")
        assertEquals("face", checkIns("m-expiring").last().method)
    }

    /** Face check-in's liveness: a face held still, however far it is turned, is no head turn. */
    @Test
    fun aStillTurnedFaceIsNotLiveAndATurnIs() {
        val liveness = LivenessTracker()
        // Only yaw varies between frames; the other Face arguments stay fixed. The second argument
        // to update is the frame time.
        fun frame(yaw: Float, at: Long) = liveness.update(Face(Rect(), 0f, yaw, 0f, 0.9f, 0.9f), at)
        // Two frames 100 ms apart, both at 25°: the face is turned but has not moved, so it is not
        // live.
        frame(25f, 1_000); frame(25f, 1_100)
        assertFalse(liveness.live)
        // Going from 25° to 5°, a 20° change within 200 ms, counts as a head turn.
        frame(5f, 1_200)
        assertTrue(liveness.live)
    }

    /**
     * Back and the lock button both open the PIN dialog. Cancel keeps the kiosk running, and the
     * right PIN finishes it and clears the active flag.
     */
    @Test
    fun backAndTheLockAskForThePinAndLeavingEndsKioskMode() {
        signIn(Accounts.owner)
        openKiosk()
        // The exit flow is tested only after the kiosk has marked itself active.
        until { runBlocking { app.container.prefs.isKioskActive() } }
        kiosk.get().onBackPressedDispatcher.onBackPressed()
        waitFor("Kiosk PIN"); node("Cancel").performClick()
        assertFalse(kiosk.get().isFinishing)
        compose.onNodeWithContentDescription("Exit kiosk (PIN)").performClick()
        waitFor("PIN").performTextInput(PIN)
        node("OK").performClick()
        until { kiosk.get().isFinishing }
        assertFalse(runBlocking { app.container.prefs.isKioskActive() })
    }
}
