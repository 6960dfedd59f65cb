/*
 * Covers the owner's Scanner tab and the phone signed in as a scanner. Kiosk launches are checked
 * through the intents Robolectric records, not by running what they start, unless a test passes
 * that intent to openKiosk. Pairing reads the QR bitmap back out of the composition with
 * remembered. ZXing decodes it, and the JSON fields are used as sign-in credentials. Toasts are
 * read through ShadowToast, with the AnyThreadToast shadow in place.
 */
package app.telnorel.kiosk

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.telnorel.Accounts
import app.telnorel.MainActivity
import app.telnorel.data.AppState
import app.telnorel.settings.AnyThreadToast
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.backend.StandInBackend

/** J29 (the owner's Scanner tab) and J31 (the scanner account's screen); toasts as the settings tests allow them. */
@Config(shadows = [AnyThreadToast::class])
class ScannerScreensTest : KioskAppTest() {
    /**
     * Each call takes the oldest recorded start intent off the shadow's list, so two calls return
     * two different launches.
     */
    private fun startedActivity() = shadowOf(app).nextStartedActivity

    @Test
    fun scannerTabOpensTheKioskAndCountsItsOfflineBacklog() {
        signIn(Accounts.owner)
        val ctl = openKiosk()
        StandInBackend.unreachable = true
        ctl.onQr(ARJUN)
        dismiss("SAVED")
        // Destroying the kiosk while the scan is still queued leaves one entry for the Scanner tab
        // to count.
        kiosk.pause().stop().destroy()
        StandInBackend.unreachable = false
        launch()
        waitFor("Scanner").performClick()
        waitFor("1 check-ins captured offline on this phone are waiting to sync.")
        node("Open kiosk mode").performClick()
        assertEquals(KioskActivity::class.java.name, startedActivity().component?.className)
    }

    @Test
    fun pairingQrSignsInAsTheScannerUntilScannerPhonesAreSignedOut() {
        signIn(Accounts.owner)
        start(MainActivity::class.java, Intent(app, MainActivity::class.java))
        waitFor("Scanner").performClick()
        waitFor("Pair a scanner phone").performClick()
        until { compose.onAllNodes(hasContentDescription("Pairing code")).fetchSemanticsNodes().isNotEmpty() }
        // The first Bitmap remembered in the screen's slot table is the pairing code shown in the
        // dialog.
        val qr = remembered<Bitmap>()
        // Copies the bitmap into ARGB ints, the form RGBLuminanceSource reads.
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val text = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        // Reads keys t, e and p; a missing key fails the test at !!.
        val (t, e, p) = Json.parseToJsonElement(text).jsonObject.let { j -> listOf("t", "e", "p").map { j[it]!!.jsonPrimitive.content } }
        assertEquals("mgg-scanner", t)
        node("Done").performClick()
        // e and p go to signIn as email and password, and the session must then be a scanner gym.
        signIn(e to p)
        assertTrue(app.container.session.currentGym!!.isScanner)

        signIn(Accounts.owner)
        waitFor("Scanner").performClick()
        waitFor("Sign out all scanner phones").performScrollTo().performClick()
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("All paired scanner phones signed out", ShadowToast.getTextOfLatestToast())
        // After "Sign out all scanner phones", the same pairing credentials no longer sign in.
        assertTrue(runCatching { signIn(e to p) }.isFailure)
    }

    /**
     * A scanner account goes straight to the kiosk on launch. Unpairing signs it out only after
     * the kiosk PIN.
     */
    @Test
    fun scannerAccountOpensTheScannerAndUnpairsOnlyWithThePin() {
        launch(Accounts.scanner)
        waitFor("Front-desk scanner")
        // This consumes the automatic launch, so the next startedActivity call returns the one
        // "Open scanner" makes.
        assertEquals(KioskActivity::class.java.name, startedActivity().component?.className)
        node("Open scanner").performClick()
        val ctl = openKiosk(startedActivity())
        ctl.onQr(ARJUN)
        waitFor("Arjun Mehta"); dismiss("IN")
        kiosk.pause().stop().destroy()

        node("Unpair this phone").performClick()
        waitFor("PIN").performTextInput("1111")
        node("OK").performClick()
        waitFor("Wrong PIN")
        // A wrong PIN leaves the session Ready, so the phone stays paired.
        assertTrue(app.container.session.state.value is AppState.Ready)
        node("PIN").performTextClearance()
        node("PIN").performTextInput(PIN)
        node("OK").performClick()
        waitFor("Sign in")
        assertEquals(AppState.SignedOut, app.container.session.state.value)
    }
}
