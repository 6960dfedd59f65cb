package app.telnorel.ui.auth

import android.content.Context

import androidx.compose.runtime.MutableState

import app.telnorel.container
import app.telnorel.data.friendly

/** Signs in with the credentials carried by the scanned pairing code. */
internal suspend fun pairScannerSignIn(
    context: Context,
    pairing: ScannerPairing,
    pairStatus: MutableState<String>,
    pairBusy: MutableState<Boolean>,
) {
    // The container lookup sits inside try, so its failure is also reported through pairStatus and
    // re-enables the screen.
    try {
        val c = context.container
        c.session.signIn(pairing.e, pairing.p)
        // On success the busy flag stays set; only a failure re-enables the screen.
    } catch (t: Throwable) {
        pairStatus.value = friendly(t)
        pairBusy.value = false
    }
}
