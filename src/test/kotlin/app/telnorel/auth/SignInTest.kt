package app.telnorel.auth

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.runtime.mutableStateOf
import app.telnorel.Accounts
import app.telnorel.AppTest
import app.telnorel.data.AppState
import app.telnorel.data.appJson
import app.telnorel.kiosk.KioskActivity
import app.telnorel.ui.auth.ScannerPairing
import app.telnorel.ui.auth.pairScannerSignIn
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.backend.StandInBackend

/** Types [account] into the sign-in screen and signs in. */
fun AppTest.signInWith(account: Pair<String, String>) {
    waitFor("Email").performTextInput(account.first)
    node("Password").performTextInput(account.second)
    node("Sign in").performClick()
}

class SignInTest : AppTest() {
    @Test
    fun ownerSignsInToToday() {
        launch()
        waitFor("Email").performTextInput(Accounts.owner.first)
        node("Password").performTextInput(Accounts.owner.second)
        node("Sign in").performClick()
        waitFor("Iron Temple")
        waitFor("Checked in today")
    }

    @Test
    fun wrongPasswordShowsTheBackendsError() {
        launch()
        waitFor("Email").performTextInput(Accounts.owner.first)
        node("Password").performTextInput("not-the-password")
        node("Sign in").performClick()
        waitFor("Invalid login credentials")
        waitFor("Sign in")
    }

    /** J3: the forced new password must match its repeat; saving it clears the flag. */
    @Test
    fun newOwnerChoosesTheirPassword() {
        launch(Accounts.newOwner)
        waitFor("Choose your password")
        node("New password").performTextInput("pulse-pass-2")
        node("Confirm password").performTextInput("pulse-pass-3")
        node("Save and continue").performClick()
        waitFor("Passwords don't match")
        node("Confirm password").performTextClearance()
        node("Confirm password").performTextInput("pulse-pass-2")
        node("Save and continue").performClick()
        waitFor("Checked in today")
        assertFalse((app.container.session.state.value as AppState.Ready).gym!!.mustResetPassword)
        runBlocking { app.container.session.signOut() }
        signInWith(Accounts.newOwner.first to "pulse-pass-2")
        waitFor("Checked in today")
    }

    /** J1: a saved session the server has revoked shows the server's error, and sign-in still works. */
    @Test
    fun revokedSessionShowsItsErrorAndTheOwnerSignsInAgain() {
        launch(Accounts.owner)
        waitFor("Checked in today")
        val saved = app.container.supabase.auth.currentSessionOrNull()!!
        runBlocking { app.container.session.signOut() }
        // As when the app reopens with the session it kept.
        runBlocking { app.container.supabase.auth.importSession(saved) }
        waitFor("You're offline")
        node("Sign out").performClick()
        signInWith(Accounts.owner)
        waitFor("Checked in today")
    }

    /** J4: Sign out on the message screens and the admin list leads back to sign-in. */
    @Test
    fun signOutFromMessageScreensAndAdminList() {
        launch(Accounts.paused)
        waitFor("No gym access")
        node("Sign out").performClick()
        signInWith(Accounts.admin)
        waitFor("Gyms")
        compose.onNodeWithContentDescription("Sign out").performClick()
        signInWith(Accounts.owner)
        waitFor("Checked in today")
        StandInBackend.unreachable = true
        runBlocking { app.container.session.refresh() }
        waitFor("You're offline")
        node("Sign out").performClick()
        waitFor("Welcome back")
        // Signed out locally too: the same owner signs in again once the backend is back.
        StandInBackend.unreachable = false
        signInWith(Accounts.owner)
        waitFor("Checked in today")
    }

    /**
     * J5: the pairing code signs this phone in as the scanner. The camera hands the decoded text
     * to the screen and Robolectric has none, so the text enters at the step it goes through.
     */
    @Test
    fun pairingCodeSignsInAsTheScanner() {
        launch()
        waitFor("Pair a front-desk scanner").performScrollTo().performClick()
        waitFor("Pair front-desk scanner")
        val (email, password) = Accounts.scanner
        val raw = """{"t":"mgg-scanner","e":"$email","p":"$password"}"""
        // Another shape is not a pairing code.
        assertNull(runCatching { appJson.decodeFromString<ScannerPairing>("q.seed-arjun-pass-0001") }.getOrNull())
        val pairing = appJson.decodeFromString<ScannerPairing>(raw)
        runBlocking { pairScannerSignIn(app, pairing, mutableStateOf(""), mutableStateOf(true)) }
        waitFor("Front-desk scanner")
        assertEquals("scanner", (app.container.session.state.value as AppState.Ready).gym!!.role)
        assertEquals(KioskActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
