/*
 * Runs a full-screen gym check-in kiosk on the camera feed. KioskScreen waits for a Ready session
 * and for a kiosk PIN to exist, then hosts KioskContent keyed on the gym. KioskContent builds a
 * KioskController, a QR scanner and a FaceAnalyzer, and sends each camera frame to the QR scanner
 * first and to face matching second. It draws the top bar, bottom hint and result card from the
 * controller's fields. Leaving the kiosk (back or lock) and overriding a denied check-in share one
 * askPin slot, whose staged action runs only after checkKioskPin accepts the PIN.
 */
package app.telnorel.kiosk

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

import app.telnorel.getContainer
import app.telnorel.core.Fmt
import app.telnorel.data.AppState
import app.telnorel.data.GymAccess
import app.telnorel.face.FaceAnalyzer
import app.telnorel.ui.components.CameraPermission
import app.telnorel.ui.components.CameraView
import app.telnorel.ui.components.GymLogo
import app.telnorel.ui.components.MemberAvatar
import app.telnorel.ui.components.PinDialog
import app.telnorel.ui.components.qrScanner
import app.telnorel.ui.theme.GymColors

import java.time.LocalTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * The kiosk: full-screen camera for QR and face check-in, a result card after each scan, then back to scanning.
 * Exit and manual overrides are gated behind a kiosk PIN.
 */
@Composable
fun KioskScreen(onExit: () -> Unit) {
    val context = LocalContext.current
    val container = context.getContainer()

    // Any state other than AppState.Ready gives null here, so gym stays null and the "Signing in…"
    // text is shown.
    val ready = container.session.state.collectAsState().value as? AppState.Ready
    val gym = ready?.gym
    // While needsPin is still null, none of the when branches below match, so only the background
    // is drawn.
    var needsPin by remember { mutableStateOf<Boolean?>(null) }   // null = deciding
    LaunchedEffect(Unit) {
        // Runs once when this screen enters composition: a PIN is demanded only if none is stored
        // yet.
        needsPin = !container.prefs.hasKioskPin()
        // Refresh the session; failures are ignored.
        runCatching { container.session.refresh() }
    }

    Box(Modifier.fillMaxSize().background(GymColors.background)) {
        when {
            gym == null -> Text("Signing in…", Modifier.align(Alignment.Center), color = GymColors.muted)
            // When setting a new PIN, checkPin stores it and always returns true, and flipping
            // needsPin to false swaps the dialog for the kiosk. Dismissing the dialog leaves the
            // kiosk instead.
            needsPin == true -> PinDialog(
                title = "Set a kiosk PIN",
                onDismiss = onExit,
                checkPin = { pin -> container.prefs.setKioskPin(pin); needsPin = false; true },
                settingNew = true,
            )
            // gym is known non-null here because the first branch caught null. Keying on gymId and
            // checkinMode throws away KioskContent's remembered controller, scanner and analyzer
            // when either changes, so their dispose hooks run and fresh ones are built.
            needsPin == false -> key(gym.gymId, gym.checkinMode) { KioskContent(gym, onExit) }
        }
    }
}

@Composable
private fun KioskContent(access: GymAccess, onExit: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The controller lives as long as this keyed content, and its coroutine scope is cancelled
    // when the content leaves composition.
    val ctl = remember { KioskController(context, access, scope) }

    LaunchedEffect(Unit) {
        // The log call runs after start() returns, so it reports whatever embedder start left in
        // place, or null.
        ctl.start()
        Log.d("KioskFace", "kiosk start: mode=${access.checkinMode} faceEnabled=${access.faceEnabled} " +
            "model=${ctl.embedder?.modelVersion}")
    }
    // Paired with start above: the controller is released when this content is disposed, including
    // on a gym or mode change.
    DisposableEffect(Unit) { onDispose { ctl.release() } }

    // Holds the action to run once the PIN is accepted, with null meaning no dialog. On a correct
    // PIN the dialog clears askPin before running the action, and the returned flag tells the
    // dialog whether the PIN was wrong.
    var askPin by remember { mutableStateOf<(() -> Unit)?>(null) }    // gates exit / manual override behind the PIN
    var faceHint by remember { mutableStateOf<String?>(null) }
    // Back is always intercepted here, so the system back gesture can only leave through the PIN
    // dialog.
    BackHandler { askPin = onExit }                                   // back asks for the PIN before exiting

    val scanner = remember { qrScanner() }
    val analyzer = remember { FaceAnalyzer(true) }
    // The scanner and analyzer are owned by this composition and closed with it, separately from
    // the controller's release.
    DisposableEffect(Unit) { onDispose { scanner.close(); analyzer.close() } }
    // Main-thread executor handed to scanner.scan for each frame.
    val executor = remember { ContextCompat.getMainExecutor(context) }
    // Tracks the last hint sent so faceHint, which is Compose state, is written only when the hint
    // changes, not on every frame.
    var lastHint: String? = null                                      // last face hint pushed to the UI

    CameraPermission {
        Box(Modifier.fillMaxSize()) {
            // Called once per camera frame. Every path must reach the finally below, or the proxy
            // is never closed.
            CameraView(Modifier.fillMaxSize(), true) { proxy ->
                try {
                    // accepting is false while a result card is showing.
                    if (!ctl.accepting) {
                        // Result card is up: skip the frame and reset liveness so the next person has to blink fresh.
                        analyzer.liveness.reset()
                        return@CameraView
                    }
                    // The analyzer callback blocks until this frame's suspend processing is done.
                    runBlocking {
                        // QR is tried first. Face matching runs only when this frame held no QR
                        // value and face check-in is on ("face" or "qr_face"). With QR off, the
                        // value is always null.
                        val value = if (access.qrEnabled) scanner.scan(proxy, executor) else null
                        // A decoded QR value takes the frame, so face analysis never runs on a
                        // frame that produced a QR hit.
                        when {
                            value != null -> ctl.onQr(value)
                            access.faceEnabled -> {
                                val hint = ctl.analyzeFace(proxy, analyzer)
                                // For example, ten frames in a row returning the same hint cause
                                // one state write. A null hint after a non-null one clears the
                                // text.
                                if (hint != lastHint) { lastHint = hint; faceHint = hint }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Never let a bad frame or a transient error kill the scanner.
                    Log.w("Kiosk", "frame skipped: ${e.message}")
                } finally {
                    // The early return above also passes through this finally, so skipped frames
                    // are closed too and the camera keeps delivering new ones.
                    proxy.close()
                }
            }

            // Viewfinder frame.
            ScanFrame(Modifier.align(Alignment.Center))

            // Top bar: logo + gym name + clock, offline-queue badge, exit (PIN-gated).
            TopBar(access, ctl, onLock = { askPin = onExit }, modifier = Modifier.align(Alignment.TopCenter))

            // Bottom hint + setup errors.
            BottomHint(access, ctl, faceHint = faceHint, modifier = Modifier.align(Alignment.BottomCenter))

            // The result card floods over the feed; tap to dismiss.
            AnimatedVisibility(
                visible = ctl.card != null,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn() + scaleIn(initialScale = 0.92f),
                exit = fadeOut(),
            ) {
                // Tapping the card dismisses it. Override stages ctl.override(id) in askPin, so
                // the PIN dialog opens and the override runs only after a correct PIN.
                ctl.card?.let { card -> ResultCard(card, onTap = ctl::dismiss, onOverride = { id -> askPin = { ctl.override(id) } }) }
            }
        }
    }

    // PIN gate for exit + manual override. Runs the staged action once the right PIN is entered.
    askPin?.let { action ->
        PinDialog(
            title = "Kiosk PIN",
            onDismiss = { askPin = null },
            checkPin = { pin -> val ok = context.getContainer().prefs.checkKioskPin(pin); if (ok) { askPin = null; action() }; ok },
        )
    }
}

// ---- UI pieces ----

@Composable
private fun TopBar(access: GymAccess, ctl: KioskController, onLock: () -> Unit, modifier: Modifier) {
    // Wall clock, refreshed every 15 seconds.
    val clock = produceState(LocalTime.now()) { while (true) { value = LocalTime.now(); delay(15_000) } }
        .value.format(DateTimeFormatter.ofPattern("h:mm a")).lowercase()

    // The clock is the produceState value formatted as "h:mm a" and lowercased, so 14:05 shows as
    // "2:05 pm". Its loop runs until TopBar leaves composition.
    Row(
        modifier = modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.55f))
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GymLogo(access.name, access.logoPath, size = 48.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(access.name, color = Color.White, style = MaterialTheme.typography.titleLarge)
            Text(clock, color = GymColors.muted, style = MaterialTheme.typography.bodyMedium)
        }
        // The offline badge appears only while the controller reports queued check-ins, for
        // example "3 to sync".
        if (ctl.pending > 0) {
            Row(Modifier.padding(end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.CloudOff, null, Modifier.size(18.dp), tint = GymColors.warn)
                Spacer(Modifier.width(6.dp))
                Text("${ctl.pending} to sync", color = GymColors.warn)
            }
        }
        // onLock stages exit behind the PIN, the same as the back handler.
        IconButton(onClick = onLock) { Icon(Icons.Default.Lock, contentDescription = "Exit kiosk (PIN)", tint = Color.White) }
    }
}

@Composable
private fun ScanFrame(modifier: Modifier) {
    // Drawn only: nothing here passes the frame's 260dp bounds to the scanner or analyzer.
    Box(
        modifier
            .size(260.dp)
            .border(3.dp, GymColors.lime.copy(alpha = 0.8f), RoundedCornerShape(28.dp)),
    )
}

@Composable
private fun BottomHint(access: GymAccess, ctl: KioskController, faceHint: String?, modifier: Modifier) {
    val faceReady = ctl.faceStatus == KioskController.FaceStatus.Ready
    // Priority is the controller's hint, then the face hint, then a prompt by mode. With QR on and
    // face Ready the combined prompt shows. With face Ready alone it asks for a blink. Every other
    // case falls to the QR prompt.
    val hint = ctl.hint ?: faceHint ?: when {
        access.qrEnabled && faceReady -> "Show your QR pass or look at the camera"
        faceReady -> "Look at the camera and blink"
        else -> "Hold your QR pass up to the camera"
    }
    // A warning line appears only for NoModel and Empty. Other face states add nothing.
    val warn = when (ctl.faceStatus) {
        KioskController.FaceStatus.NoModel -> "Face check-in unavailable on this phone (model not installed) — QR only"
        KioskController.FaceStatus.Empty -> "No members enrolled for face check-in yet"
        else -> null
    }
    Column(modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.55f)).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text(hint, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        warn?.let { Text(it, color = GymColors.muted, style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * Color and title come from the scan result. "in", "out" and "denied" map directly, with denied
 * shown as EXPIRED. Any other result uses scan.state instead, so state "in" gives ALREADY IN, and
 * a state that is neither gives SCANNED.
 */
@Composable
private fun ResultCard(card: KioskCard, onTap: () -> Unit, onOverride: (String) -> Unit) {
    // Near-full-screen flood, colored by the outcome.
    val (color, title) = when (card) {
        is KioskCard.Result -> when (card.scan.result) {
            "in" -> GymColors.`in` to "IN"
            "out" -> GymColors.out to "OUT"
            "denied" -> GymColors.denied to "EXPIRED"
            else -> GymColors.surfaceHigh to (if (card.scan.state == "in") "ALREADY IN" else if (card.scan.state == "out") "ALREADY OUT" else "SCANNED")
        }
        // Queued is matched by identity, with no is check, because it carries no data.
        KioskCard.Queued -> GymColors.surfaceHigh to "SAVED"
        is KioskCard.Problem -> GymColors.denied to card.title.uppercase()
    }
    // The whole card is the tap target for dismissing. 0.96 alpha leaves the feed faintly visible
    // underneath.
    Surface(Modifier.fillMaxSize().clickable(onClick = onTap), color = color.copy(alpha = 0.96f)) {
        Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally) {
            when (card) {
                is KioskCard.Result -> {
                    // A missing name becomes an empty string for both the avatar and the name
                    // line.
                    MemberAvatar(card.scan.name.orEmpty(), card.scan.photoPath, size = 180.dp, ring = Color.White)
                    Spacer(Modifier.height(20.dp))
                    Text(card.scan.name.orEmpty(), color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                    Text(title, color = Color.White, fontSize = 72.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.height(8.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.Top) {
                        // Fmt.daysLeft turns the remaining days into the displayed text.
                        Text(Fmt.daysLeft(card.scan.daysLeft), color = Color.White, fontSize = 24.sp)
                        // The streak is shown only when positive, so zero or a negative value
                        // hides it.
                        if (card.scan.streak > 0) Text("🔥 ${card.scan.streak}-day streak", color = Color.White, fontSize = 24.sp)
                    }
                    // The override button needs both a denied result and a check-in id. The null
                    // check also lets checkInId be passed as a String to onOverride.
                    if (card.scan.result == "denied" && card.scan.checkInId != null) {
                        Spacer(Modifier.height(28.dp))
                        Text("Please renew at the front desk", color = Color.White, fontSize = 22.sp)
                        Spacer(Modifier.height(16.dp))
                        Button(onClick = { onOverride(card.scan.checkInId) }, colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White, contentColor = GymColors.denied)) {
                            Icon(Icons.Default.HowToReg, null); Spacer(Modifier.width(8.dp)); Text("Override / renew", fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                // Shown when the check-in could not reach the server and was queued instead.
                KioskCard.Queued -> {
                    Text(title, color = Color.White, fontSize = 64.sp, fontWeight = FontWeight.Black)
                    Text("No internet — your check-in is saved and will sync automatically.", color = Color.White, fontSize = 22.sp, textAlign = TextAlign.Center)
                }
                is KioskCard.Problem -> {
                    // Problem cards show their own title uppercased, with body text underneath, on
                    // the denied color.
                    Text(title, color = Color.White, fontSize = 48.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(12.dp))
                    Text(card.body, color = Color.White, fontSize = 22.sp, textAlign = TextAlign.Center)
                }
            }
        }
    }
}
