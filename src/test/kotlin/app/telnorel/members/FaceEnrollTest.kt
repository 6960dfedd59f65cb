/*
 * The owner switches the gym to QR + Face from Arjun's profile. No face model is installed, so the
 * screen offers no consent step. The test therefore calls submitFaceConsent and
 * withdrawFaceConsent directly, checking the member's consent flag and the kiosk's face gallery
 * after each.
 */
package app.telnorel.members

import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import app.telnorel.ui.components.Loadable
import app.telnorel.ui.members.submitFaceConsent
import app.telnorel.ui.members.withdrawFaceConsent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FaceEnrollTest : MemberSteps() {
    @Test
    fun ownerTurnsFaceOnAndConsentSavesAndWithdrawsFaceData() {
        openProfile("Arjun Mehta")
        click("Face check-in")
        waitFor("Face check-in is switched off for Iron Temple")
        node("Turn on face check-in (QR + Face)").performClick()
        toastSays("Face check-in on (QR still works)")
        assertEquals("qr_face", backend { repo.gym() }.checkinMode)
        gone("Face check-in is switched off for Iron Temple")
        // No face model on this machine: the screen says so instead of asking for consent.
        waitFor("Face check-in isn't available in this build", substring = true)

        // Consent, samples and withdrawal as the screen's steps send them.
        var reloaded = false
        // The Loadable's lambda records whether submitting consent asks the screen to reload.
        backend { submitFaceConsent(repo, "m-active-1", "Arjun Mehta", Loadable(null, null, false) { reloaded = true }, app) }
        assertTrue(reloaded)
        assertTrue(backend { repo.member("m-active-1") }.consentFace)
        // Three one-hot vectors of length 4: [1,0,0,0], [0,1,0,0], [0,0,1,0]. saveFaceEmbeddings
        // returns how many it stored.
        val vectors = List(3) { i -> FloatArray(4) { if (it == i) 1f else 0f } }
        assertEquals(3, backend { repo.saveFaceEmbeddings("m-active-1", vectors, "facenet-512") })
        val gallery = backend { app.container.scans.faceGallery("g-iron-temple") }
        // The gallery must return the member's vectors unchanged and in the order they were saved.
        assertEquals(vectors.map { it.toList() }, gallery.filter { it.memberId == "m-active-1" }.map { it.vector })

        val member = backend { repo.member("m-active-1") }
        // A NavHostController with no graph set is passed for the navigation step.
        backend { withdrawFaceConsent(repo, "m-active-1", member, app, NavHostController(app)) }
        toastSays("Consent withdrawn, face data deleted")
        assertFalse(backend { repo.member("m-active-1") }.consentFace)
        assertTrue(backend { app.container.scans.faceGallery("g-iron-temple") }.none { it.memberId == "m-active-1" })
    }
}
