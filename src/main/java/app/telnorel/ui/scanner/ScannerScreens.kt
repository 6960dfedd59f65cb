/*
 * Sets up the gym's front-desk check-in. ScannerTab is the owner's tab: it opens KioskActivity,
 * creates a scanner-only device account and shows its sign-in as a QR code, signs out all scanner
 * phones, shows the current check-in mode, and warns about check-ins still stored offline. A
 * successful pairing request fills the pairing state, and that state is what draws the QR dialog.
 * ScannerOnlyScreen is a reduced screen with two actions: open the kiosk, or unpair, which needs
 * the kiosk PIN. Card is the shared frame for each section of the tab.
 */
package app.telnorel.ui.scanner

import androidx.compose.material3.ExperimentalMaterial3Api
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import app.telnorel.container
import app.telnorel.core.Qr
import app.telnorel.data.GymAccess
import app.telnorel.data.appJson
import app.telnorel.data.friendly
import app.telnorel.kiosk.KioskActivity
import app.telnorel.ui.auth.ScannerPairing
import app.telnorel.ui.components.PinDialog
import app.telnorel.ui.theme.GymColors
import kotlinx.coroutines.launch

/** Scanner tab: kiosk mode, scanner-phone pairing and check-in method. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScannerTab(gym: GymAccess, nav: NavHostController) {
    val context = LocalContext.current
    val container = context.container
    val scope = rememberCoroutineScope()
    // A non-null value makes the QR dialog at the end of this function appear. It is set only
    // after createScannerDevice succeeds and is cleared by Done or by dismissing the dialog.
    var pairing by remember { mutableStateOf<ScannerPairing?>(null) }
    // Disables the pair button while a request is running, so a second tap cannot start another
    // createScannerDevice call.
    var busy by remember { mutableStateOf(false) }
    var pending by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so the offline count is read once when the tab enters composition. It is not
    // read again while the tab stays on screen.
    LaunchedEffect(Unit) { pending = container.scans.pendingCount() }

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(title = { Text("Scanner") })
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Kiosk single-button
            Card(
                title = "Front-desk kiosk",
                body = "Turns this phone into the check-in screen: front camera, " +
                    "stays awake, pinned so members can't leave the app. Exit needs your PIN.",
            ) {
                // Kiosk mode is its own activity, started from the current context. This tab stays
                // in the back stack behind it.
                Button(
                    onClick = { context.startActivity(Intent(context, KioskActivity::class.java)) },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) { Text("Open kiosk mode") }
            }

            // Scanner-only account
            Card(
                title = "Dedicated front-desk phone",
                body = "Recommended. Install the app on a spare Android phone, tap " +
                    "\"Set up this phone as the front-desk scanner\", and scan the code. " +
                    "That phone can only record check-ins — a stolen phone exposes no member list.",
            ) {
                Button(
                    onClick = {
                        busy = true
                        scope.launch {
                            // runCatching turns any failure into a Toast built by friendly(). On
                            // success, the returned email and password are wrapped with the fixed
                            // label "mgg-scanner" into the payload that the QR code carries.
                            runCatching { container.gym.createScannerDevice("Front desk") }
                                .onSuccess { c ->
                                    pairing = ScannerPairing("mgg-scanner", c.email, c.password)
                                }
                                .exceptionOrNull()
                                ?.let { Toast.makeText(context, friendly(it), Toast.LENGTH_LONG).show() }
                            // Runs after either outcome, so the pair button is enabled again even
                            // when the request failed.
                            busy = false
                        }
                    },
                    enabled = gym.isOwner && !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Pair a scanner phone") }
                // Enabled only for owners, like the pair button, but busy does not gate it. Each
                // tap launches its own revokeScanners call.
                TextButton(
                    onClick = {
                        scope.launch {
                            // Success and failure both end in a Toast. Success uses a fixed
                            // confirmation, and failure uses friendly() to turn the exception into
                            // text.
                            runCatching { container.gym.revokeScanners() }
                                .onSuccess {
                                    Toast.makeText(context, "All paired scanner phones signed out",
                                        Toast.LENGTH_SHORT).show()
                                }
                                .exceptionOrNull()?.let {
                                    Toast.makeText(context, friendly(it), Toast.LENGTH_SHORT).show()
                                }
                        }
                    },
                    enabled = gym.isOwner,
                ) { Text("Sign out all scanner phones") }
            }

            // Mode + fallback note
            Card(
                title = "Check-in method",
                body = when (gym.checkinMode) {
                    "qr_face" -> "QR or face — members use either."
                    "face" -> "Face only (QR as fallback when not recognised)."
                    else -> "QR pass. Face check-in can be enabled in Gym settings (members opt in individually)."
                },
            ) {
                // The mode text above comes from gym.checkinMode. Any value other than "qr_face"
                // or "face" falls through to the QR-pass text, and changing the mode is done on
                // this route.
                TextButton(onClick = { nav.navigate("settings/gym") }) { Text("Gym settings") }
            }

            // The warning appears only for a positive count. For example, 3 reads "3 check-ins
            // captured offline on this phone are waiting to sync."
            if (pending > 0) {
                Text("$pending check-ins captured offline on this phone are waiting to sync.",
                    color = GymColors.Warn)
            }
            Text("Forgot their phone? Open the member's profile and tap Check in.",
                color = GymColors.Muted, style = MaterialTheme.typography.bodySmall)
        }
    }

    // Drawn after the main Column so the dialog sits over the tab.
    pairing?.let { p ->
        val bmp = remember(p) {
            // remember keyed on the pairing means the JSON encoding and the QR rendering at size
            // 720 happen once per pairing, not on every recomposition.
            Qr.bitmap(appJson.encodeToString(ScannerPairing.serializer(), p), size = 720)
        }
        AlertDialog(
            onDismissRequest = { pairing = null },
            confirmButton = { TextButton(onClick = { pairing = null }) { Text("Done") } },
            title = { Text("Pair a scanner phone") },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The bitmap is scaled into a 260.dp box. It sits on a white background with
                    // 8.dp of padding inside rounded corners.
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = "Pairing code",
                        modifier = Modifier.size(260.dp).clip(RoundedCornerShape(12.dp))
                            .background(Color.White).padding(8.dp),
                    )
                    Spacer(Modifier.height(8.dp))
                    // The code carries the scanner account's email and password, so anyone who
                    // scans it can sign in as that scanner.
                    Text("This code signs a phone in as your scanner. Don't share it; " +
                        "close it once paired.", textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall)
                }
            },
        )
    }
}

/**
 * Frame for each tab section: a rounded surface with a title, a muted body, a 12.dp gap, and then
 * the caller's controls.
 */
@Composable
private fun Card(title: String, body: String, content: @Composable () -> Unit) {
    androidx.compose.material3.Surface(
        shape = RoundedCornerShape(18.dp),
        color = GymColors.Surface,
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(body, color = GymColors.Muted, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(12.dp))
            content()
        }
    }
}

/** Locked-down scanner-only screen; unpairing needs the kiosk PIN. */
@Composable
fun ScannerOnlyScreen(gym: GymAccess) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var showPin by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().systemBarsPadding().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The gym name heads the screen, and this screen offers only the two actions below.
        Text(gym.name, style = MaterialTheme.typography.headlineMedium)
        Text("Front-desk scanner", color = GymColors.Muted)
        Spacer(Modifier.height(24.dp))
        // Opens the same KioskActivity as the owner's kiosk button.
        Button(
            onClick = { context.startActivity(Intent(context, KioskActivity::class.java)) },
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) { Text("Open scanner", style = MaterialTheme.typography.titleMedium) }
        Spacer(Modifier.height(12.dp))
        // This only raises the PIN dialog. Unpairing waits for a correct PIN.
        OutlinedButton(onClick = { showPin = true }) { Text("Unpair this phone") }
    }
    if (showPin) {
        PinDialog(
            title = "Kiosk PIN to unpair",
            onDismiss = { showPin = false },
        ) { pin ->
            val ok = context.container.prefs.checkKioskPin(pin)
            // Sign-out runs in this screen's coroutine scope, so the lambda returns ok without
            // waiting for sign-out to finish.
            if (ok) scope.launch { context.container.session.signOut() }
            ok
        }
    }
}
