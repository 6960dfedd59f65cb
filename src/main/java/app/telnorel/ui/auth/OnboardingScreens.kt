package app.telnorel.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CardMembership
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.telnorel.container
import app.telnorel.ui.theme.GymColors
import kotlinx.coroutines.launch

private val features = listOf(
    Feature(Icons.Rounded.CardMembership, "Members and renewals", "Add a member in a minute; plans, end dates and payments are kept for you."),
    Feature(Icons.Rounded.QrCodeScanner, "Front-desk check-in", "A phone at the door checks members in by their QR pass or their face.", GymColors.In),
    Feature(Icons.Rounded.NotificationsActive, "Who needs you today", "Expiring, expired, missing and birthday members, one tap from WhatsApp or email.", GymColors.Warn),
    Feature(Icons.Rounded.Tv, "Your gym on the TV", "Streaks, check-ins and notices on any TV browser.", GymColors.Out),
)

/** On the sign-in screen: start a new gym, or read how it works first. */
@Composable
fun NewGymCard(onOnboard: () -> Unit, onExplain: () -> Unit) {
    Surface(shape = RoundedCornerShape(18.dp), color = GymColors.surface, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text("New to TelnoRel?", style = MaterialTheme.typography.titleMedium)
            Text("Tell us about your gym and we'll set you up.", color = GymColors.muted)
            Spacer(Modifier.height(12.dp))
            OutlinedButton(onClick = onOnboard, modifier = Modifier.fillMaxWidth()) { Text("Set up my gym") }
            TextButton(onClick = onExplain, content = ComposableSingletonsOnboardingScreens.howItWorksButtonContent)
        }
    }
}

/** The explainer: what the app does, then on to the enquiry form. */
@Composable
fun HowItWorksScreen(onBack: () -> Unit, onNext: () -> Unit) {
    Column(Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(20.dp)) {
        IconButton(onClick = onBack, content = ComposableSingletonsOnboardingScreens.backIcon)
        Text("How TelnoRel works", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(16.dp))
        features.forEach { f ->
            Row(Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.Top) {
                Icon(f.icon, contentDescription = null, tint = f.tint ?: GymColors.lime, modifier = Modifier.size(28.dp))
                Spacer(Modifier.width(14.dp))
                Column {
                    Text(f.title, style = MaterialTheme.typography.titleMedium)
                    Text(f.body, color = GymColors.muted)
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        Button(onClick = onNext, modifier = Modifier.fillMaxWidth().height(52.dp)) { Text("Set up my gym") }
    }
}

/** The new-gym enquiry, sent to the sales-lead function. */
@Composable
fun OnboardGymScreen(onBack: () -> Unit) {
    val supabase = LocalContext.current.container.supabase
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var gym by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }
    var members by remember { mutableStateOf("") }
    var sent by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().systemBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        IconButton(onClick = onBack, content = ComposableSingletonsOnboardingScreens.backIcon)
        Text("Set up your gym", style = MaterialTheme.typography.headlineMedium)
        if (sent) {
            Text("Thanks! We've got your details and will call you within a day.", color = GymColors.muted)
            Button(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Back to sign in") }
            return@Column
        }
        listOf(
            Triple("Your name", name) { v: String -> name = v },
            Triple("Gym name", gym) { v: String -> gym = v },
            Triple("City", city) { v: String -> city = v },
        ).forEach { (label, value, set) ->
            OutlinedTextField(value, { set(it); error = null }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
        }
        OutlinedTextField(phone, { phone = it; error = null }, Modifier.fillMaxWidth(), label = { Text("Phone") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
        OutlinedTextField(email, { email = it; error = null }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        OutlinedTextField(members, { members = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text("Members (about)") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        error?.let { Text(it, color = GymColors.denied) }
        Button(
            onClick = {
                busy = true
                scope.launch {
                    onboardGymSubmit(supabase, name, gym, phone, email, city, members,
                        done = { sent = it }, error = { error = it }, busy = { busy = it })
                }
            },
            enabled = !busy && name.isNotBlank() && gym.isNotBlank() && phone.isNotBlank(),
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) { Text(if (busy) "Sending…" else "Send") }
    }
}
