/*
 * Compose screens for signing in: the login form, pairing a front-desk phone by reading a QR code,
 * choosing a new password, and a generic message screen. The login and password screens are drawn
 * inside AuthFrame, which supplies the background, glow, logo header and keyboard-aware scrolling;
 * the pairing and message screens lay out their own Column. Field text, errors and busy flags live
 * in remembered MutableState holders. The holders themselves are handed to suspend helpers
 * launched in the screen's coroutine scope, so the helpers can write their results back after
 * suspending. LoginScreen swaps in its pairing, onboarding and explainer screens through local
 * boolean flags.
 */
package app.telnorel.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.telnorel.R
import app.telnorel.data.appJson
import app.telnorel.data.isBackendConfigured
import app.telnorel.getContainer
import app.telnorel.ui.components.CameraPermission
import app.telnorel.ui.components.QrReader
import app.telnorel.ui.theme.GymColors
import kotlinx.coroutines.launch

// Shared rounded shape for the sign-in fields.
private val AuthFieldShape = RoundedCornerShape(14.dp)

/** Shared auth chrome: dark canvas + the signature corner glow + logo header. */
@Composable
private fun AuthFrame(content: @Composable () -> Unit) {
  // Texts and icons inside the frame that set no colour of their own take GymColors.text from this
  // provider.
  CompositionLocalProvider(LocalContentColor provides GymColors.text) {
    // The background and glow modifiers come before the system-bar and IME padding, so they fill
    // the whole screen, including the area behind the bars and keyboard.
    Column(
      modifier = Modifier
        .fillMaxSize()
        .background(GymColors.background)
        .drawBehind {
          // The lime corner glow, centred near the top-right edge.
          val center = Offset(size.width * 0.9f, 0f)
          // The glow is centred at 90% of the width on the top edge, with a radius equal to the
          // width. On a 400 px wide screen the centre is (360, 0) and the radius is 400, fading
          // from lime at 16% alpha to transparent.
          drawCircle(
            brush = Brush.radialGradient(listOf(GymColors.lime.copy(alpha = 0.16f), Color.Transparent), center, size.width),
            radius = size.width,
            center = center,
          )
        }
        .systemBarsPadding()
        .imePadding()
        // Scrollable so the content stays reachable above the keyboard.
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 20.dp, vertical = 24.dp),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.Start,
    ) {
      Spacer(Modifier.height(32.dp))
      Image(
        painter = painterResource(R.drawable.logo_lockup),
        contentDescription = "TelnoRel",
        modifier = Modifier.height(40.dp),
      )
      Spacer(Modifier.height(10.dp))
      Text("Memberships · Check-ins · Retention", color = GymColors.muted, fontSize = 14.sp)
      Spacer(Modifier.height(36.dp))
      // The caller's content joins this same Column, so it stacks under the header and shares its
      // scrolling and padding.
      content()
    }
  }
}

@Composable
fun LoginScreen() {
  // The session from the app container is the only dependency the login form passes on to the
  // sign-in helper.
  val container = getContainer(LocalContext.current)
  val session = container.session
  val scope = rememberCoroutineScope()
  // The holders are kept as objects, not only as delegated vars, because signInFromLogin receives
  // them and can update them after it suspends. The vars below read and write the same state.
  val emailState = remember { mutableStateOf("") }
  val passwordState = remember { mutableStateOf("") }
  val errorState = remember { mutableStateOf<String?>(null) }
  val busyState = remember { mutableStateOf(false) }
  var email by emailState
  var password by passwordState
  var error by errorState
  var busy by busyState
  // These flags use plain remember, so they survive recomposition but not recreation of the
  // activity.
  var pairing by remember { mutableStateOf(false) }
  // Onboarding fork: set up a new gym, or read how it works first.
  var onboarding by remember { mutableStateOf(false) }
  var explaining by remember { mutableStateOf(false) }

  // This phone scans the owner's pairing code here; cancelling returns to the
  // login screen.
  if (pairing) {
    // All the remember calls above run before this return, so the typed email and password are
    // still there when the user cancels back to the login form.
    PairScannerScreen(onCancel = { pairing = false })
    return
  }
  // The how-it-works explainer leads on to gym onboarding.
  if (onboarding) {
    OnboardGymScreen(onBack = { onboarding = false })
    return
  }
  // This is checked after onboarding. onNext clears explaining and sets onboarding, so the next
  // composition shows OnboardGymScreen. Going back from onboarding returns to the login form, not
  // to the explainer.
  if (explaining) {
    HowItWorksScreen(onBack = { explaining = false }, onNext = { explaining = false; onboarding = true })
    return
  }

  AuthFrame {
    // Only a warning is shown here; the form below stays usable.
    if (!isBackendConfigured()) {
      Text("Backend not configured: add SUPABASE_URL and SUPABASE_ANON_KEY to secrets.properties.", color = GymColors.warn)
      Spacer(Modifier.height(16.dp))
    }
    Text("Welcome back", fontSize = 30.sp, fontWeight = FontWeight.Black, letterSpacing = (-0.5).sp, lineHeight = 34.sp)
    Spacer(Modifier.height(6.dp))
    Text("Sign in to run your gym.", color = GymColors.muted, fontSize = 16.sp)
    Spacer(Modifier.height(22.dp))
    // Each edit clears the error, so a stale failure message disappears as soon as the user types.
    OutlinedTextField(
      value = email,
      onValueChange = { email = it; error = null },
      modifier = Modifier.fillMaxWidth(),
      label = { Text("Email") },
      leadingIcon = {
        Icon(
          Icons.Rounded.Email,
          contentDescription = null,
          tint = if (email.isBlank()) GymColors.muted else GymColors.lime,
        )
      },
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
      singleLine = true,
      shape = AuthFieldShape,
    )
    Spacer(Modifier.height(12.dp))
    // Only the password field shows the error as supporting text and in error styling, whichever
    // field caused it.
    OutlinedTextField(
      value = password,
      onValueChange = { password = it; error = null },
      modifier = Modifier.fillMaxWidth(),
      label = { Text("Password") },
      leadingIcon = {
        Icon(
          Icons.Rounded.Lock,
          contentDescription = null,
          tint = if (password.isBlank()) GymColors.muted else GymColors.lime,
        )
      },
      supportingText = error?.let { message -> { Text(message) } },
      isError = error != null,
      visualTransformation = PasswordVisualTransformation(),
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
      singleLine = true,
      shape = AuthFieldShape,
    )
    Spacer(Modifier.height(18.dp))
    // For example, email "a@b" with password "  " is blank, so the button stays disabled.
    // Requiring !busy stops a second submit while one is still running.
    val canSignIn = !busy && email.isNotBlank() && password.isNotBlank()
    // busy is set synchronously before the launch, so the button is disabled from the next frame
    // even before the coroutine starts.
    Button(
      onClick = {
        busy = true
        // busy is cleared whether sign-in succeeds or fails; a failure shows the backend's message.
        scope.launch { signInFromLogin(session, emailState, passwordState, errorState, busyState) }
      },
      modifier = Modifier.fillMaxWidth().height(54.dp),
      enabled = canSignIn,
      shape = CircleShape,
    ) {
      // While busy, a spinner replaces the label; the button keeps its size because its height is
      // fixed.
      if (busy) {
        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.5.dp)
      } else {
        Text("Sign in", fontSize = 16.sp, fontWeight = FontWeight.Bold)
      }
    }
    Spacer(Modifier.height(12.dp))
    Text(
      "Your login is created by TelnoRel. Use the temporary password from your welcome message; you'll set your own next.",
      color = GymColors.muted,
      fontSize = 13.sp,
      lineHeight = 18.sp,
    )
    Spacer(Modifier.height(28.dp))
    // The callbacks are positional: the first starts onboarding and the second opens the
    // explainer.
    NewGymCard({ onboarding = true }, { explaining = true })
    Spacer(Modifier.height(16.dp))
    // This button switches the screen to PairScannerScreen through the pairing flag.
    TextButton(onClick = { pairing = true }, modifier = Modifier.fillMaxWidth()) {
      Text("Pair a front-desk scanner", color = GymColors.muted)
    }
  }
}

/**
 * Pairs this phone as a front-desk scanner by reading the pairing code shown
 * on the owner's phone.
 */
@Composable
fun PairScannerScreen(onCancel: () -> Unit) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // This starts as the instruction text. Later it is overwritten with a rejection or progress
  // message, and pairScannerSignIn can also write to it through statusState.
  val statusState = remember { mutableStateOf("On the owner's phone open Scanner → Pair a front-desk phone, then point this camera at the code.") }
  val busyState = remember { mutableStateOf(false) }
  var status by statusState
  var busy by busyState

  Column(
    modifier = Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Text("Pair front-desk scanner", style = MaterialTheme.typography.headlineMedium)
    Spacer(Modifier.height(8.dp))
    Text(status, color = GymColors.muted)
    Spacer(Modifier.height(20.dp))
    // The square box is clipped to rounded corners, which rounds the corners of the camera preview
    // inside it.
    Box(
      modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(24.dp)),
      contentAlignment = Alignment.TopStart,
    ) {
      CameraPermission {
        QrReader(Modifier.fillMaxSize()) { raw ->
          if (busy) return@QrReader
          // runCatching turns malformed JSON, or any other decoding exception, into null. Any QR
          // code that is not a pairing payload then reaches the message below instead of throwing.
          val pairing = runCatching { appJson.decodeFromString<ScannerPairing>(raw) }.getOrNull()
          // Valid JSON still counts as a pairing code only when its t field equals this exact
          // literal.
          if (pairing == null || pairing.t != "mgg-scanner") {
            status = "That isn't a pairing code."
            return@QrReader
          }
          // busy is set before the launch so the guard above rejects any scans that arrive while
          // the coroutine is being started.
          busy = true
          status = "Signing in…"
          scope.launch { pairScannerSignIn(context, pairing, statusState, busyState) }
        }
      }
    }
    Spacer(Modifier.height(16.dp))
    TextButton(onClick = onCancel) { Text("Cancel") }
  }
}

/** Forced "set a new password" (first login) or a voluntary change. */
@Composable
fun ResetPasswordScreen(firstLogin: Boolean) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  val passwordState = remember { mutableStateOf("") }
  val errorState = remember { mutableStateOf<String?>(null) }
  val busyState = remember { mutableStateOf(false) }
  var password by passwordState
  // confirm stays local and is never passed to resetPasswordSubmit; the only check made with it is
  // the match check in the click handler.
  var confirm by remember { mutableStateOf("") }
  var error by errorState
  var busy by busyState

  AuthFrame {
    // firstLogin changes only this title; the fields and actions are the same either way.
    Text(if (firstLogin) "Choose your password" else "Change password", style = MaterialTheme.typography.headlineMedium)
    Spacer(Modifier.height(6.dp))
    Text(
      "The temporary password only works once. Pick one only you know (8+ characters).",
      color = GymColors.muted,
    )
    Spacer(Modifier.height(20.dp))
    OutlinedTextField(
      value = password,
      onValueChange = { password = it; error = null },
      modifier = Modifier.fillMaxWidth(),
      label = { Text("New password") },
      visualTransformation = PasswordVisualTransformation(),
      singleLine = true,
    )
    Spacer(Modifier.height(12.dp))
    OutlinedTextField(
      value = confirm,
      onValueChange = { confirm = it; error = null },
      modifier = Modifier.fillMaxWidth(),
      label = { Text("Confirm password") },
      supportingText = error?.let { message -> { Text(message) } },
      isError = error != null,
      visualTransformation = PasswordVisualTransformation(),
      singleLine = true,
    )
    Spacer(Modifier.height(20.dp))
    // Only the first password's length enables the button, and the match is checked on click. For
    // example, "abcdefgh" with confirm "abcdefgX" enables the button, but the click sets the
    // mismatch error and launches nothing. length counts UTF-16 chars.
    Button(
      onClick = {
        if (password != confirm) { error = "Passwords don't match"; return@Button }
        busy = true
        scope.launch { resetPasswordSubmit(context, passwordState, errorState, busyState) }
      },
      modifier = Modifier.fillMaxWidth().height(52.dp),
      enabled = !busy && password.length >= 8,
    ) { Text("Save and continue") }
    // Sign out stays available even while a password save is busy.
    TextButton(
      onClick = {
        scope.launch { getContainer(context).session.signOut() }
      },
    ) { Text("Sign out") }
  }
}

/** Generic blocked / retry screen. */
@Composable
fun MessageScreen(title: String, body: String, primary: String = "Sign out", onPrimary: (() -> Unit)? = null) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  Column(
    modifier = Modifier.fillMaxSize().systemBarsPadding().padding(32.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text(title, style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
    Spacer(Modifier.height(10.dp))
    Text(body, color = GymColors.muted, textAlign = TextAlign.Center)
    Spacer(Modifier.height(24.dp))
    // With a null onPrimary, the elvis falls through and launches sign-out, which matches the
    // default "Sign out" label. With a non-null onPrimary, invoke returns Unit, which is not null,
    // so sign-out is not triggered.
    Button(onClick = { onPrimary?.invoke() ?: scope.launch { getContainer(context).session.signOut() } }) {
      Text(primary)
    }
    // When the primary button has been given another action, this separate button keeps sign-out
    // reachable.
    if (onPrimary != null) {
      TextButton(onClick = { scope.launch { getContainer(context).session.signOut() } }) { Text("Sign out") }
    }
  }
}
