/*
 * Compose screens for platform admins: a gym list with totals and a per-gym action dialog, a form
 * that creates a gym together with its owner login, and a dialog that shows issued owner
 * credentials. Both screens reach the backend through context.container.admin from coroutines
 * launched in rememberCoroutineScope, and write results back into remembered state. Which dialog
 * is visible depends only on that state: a non-null gym opens the actions dialog and non-null
 * Credentials open CredentialsDialog. Credentials come from either resetOwner or createGym and
 * stay on screen until the dialog's Done callback clears them.
 */
package app.telnorel.ui.admin

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import app.telnorel.container
import app.telnorel.data.AdminGym
import app.telnorel.data.Credentials
import app.telnorel.data.friendly
import app.telnorel.ui.components.LoadableContent
import app.telnorel.ui.components.StatusBadge
import app.telnorel.ui.components.rememberLoadable
import app.telnorel.ui.theme.GymColors
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * With standalone true, the top bar shows a sign-out action instead of a back arrow, so the list
 * can serve as the start screen with nothing to pop back to.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminGymsScreen(nav: NavHostController, standalone: Boolean = false) {
    val context = LocalContext.current
    val admin = context.container.admin
    val scope = rememberCoroutineScope()
    // The list is fetched once through rememberLoadable and fetched again only when mutate calls
    // reload after a successful update.
    val gyms = rememberLoadable { admin.gyms() }
    // The two nullable states select the open dialog; resetting the owner clears details before it
    // sets credentials, so the two dialogs are not shown together.
    var details by remember { mutableStateOf<AdminGym?>(null) }
    var credentials by remember { mutableStateOf<Credentials?>(null) }

    // Sends a partial JSON patch for one gym; on success it closes the actions dialog and
    // refetches the list, and on failure it shows a toast and leaves the dialog open so the admin
    // can retry.
    fun mutate(gym: AdminGym, patch: JsonObject) {
        scope.launch {
            runCatching { admin.updateGym(gym.id, patch) }
                .onSuccess {
                    details = null
                    gyms.reload()
                }
                .onFailure { error -> Toast.makeText(context, friendly(error), Toast.LENGTH_LONG).show() }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Gyms") },
                navigationIcon = {
                    if (!standalone) {
                        IconButton(onClick = { nav.popBackStack() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                        }
                    }
                },
                actions = {
                    if (standalone) {
                        // Sign-out runs in a coroutine because signOut is a suspend call; this
                        // screen does not navigate afterwards.
                        IconButton(onClick = { scope.launch { context.container.session.signOut() } }) {
                            Icon(Icons.AutoMirrored.Filled.Logout, "Sign out")
                        }
                    }
                }
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { nav.navigate("admin/new") },
                icon = { Icon(Icons.Default.Add, null) },
                text = { Text("New gym") },
                containerColor = GymColors.lime,
                contentColor = GymColors.onLime
            )
        }
    ) { padding ->
        LoadableContent(gyms) { list ->
            LazyColumn(Modifier.padding(padding).fillMaxSize()) {
                // The header totals are summed over the whole loaded list; for example, gyms with
                // 10 and 5 active members show "2 gyms" and "15 active members".
                item {
                    Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                        Column {
                            Text("${list.size}", style = MaterialTheme.typography.headlineMedium)
                            Text("gyms", color = GymColors.muted)
                        }
                        Column {
                            Text("${list.sumOf { it.activeMembers }}", style = MaterialTheme.typography.headlineMedium)
                            Text("active members", color = GymColors.muted)
                        }
                        Column {
                            Text("${list.sumOf { it.checkIns24h }}", style = MaterialTheme.typography.headlineMedium)
                            Text("check-ins 24h", color = GymColors.muted)
                        }
                    }
                }
                // Keying rows by gym id keeps each row's identity stable when reload returns the
                // list in a new order.
                items(list, key = { it.id }) { gym ->
                    ListItem(
                        headlineContent = { Text(gym.name) },
                        supportingContent = {
                            Text("₹399/month · everything included")
                        },
                        trailingContent = { StatusBadge(gym.status) },
                        modifier = Modifier.padding(horizontal = 16.dp).clickable { details = gym }
                    )
                }
            }
        }
    }
    // The dialog works from the AdminGym captured when the row was tapped, so its status labels
    // reflect that snapshot and not any later reload.
    details?.let { gym ->
        AlertDialog(
            onDismissRequest = { details = null },
            confirmButton = { TextButton(onClick = { details = null }) { Text("Close") } },
            title = { Text(gym.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("₹399/month · everything included", color = GymColors.muted)
                    // Status toggles two ways: "suspended" becomes "active", and any other status,
                    // including "trial", becomes "suspended".
                    TextButton(onClick = { mutate(gym, buildJsonObject { put("status", if (gym.status == "suspended") "active" else "suspended") }) }) {
                        Text(
                            if (gym.status == "suspended") "Reactivate gym" else "Suspend gym",
                            color = if (gym.status == "suspended") GymColors.`in` else GymColors.denied
                        )
                    }
                    // Only trial gyms get a direct activate action; active gyms can only be
                    // suspended from here.
                    if (gym.status == "trial") {
                        TextButton(onClick = { mutate(gym, buildJsonObject { put("status", "active") }) }) { Text("Activate now") }
                    }
                    TextButton(
                        onClick = {
                            scope.launch {
                                // The reset returns fresh Credentials; they are kept only in
                                // screen state and shown once through CredentialsDialog.
                                runCatching { admin.resetOwner(gym.id) }
                                    .onSuccess {
                                        details = null
                                        credentials = it
                                    }
                                    .onFailure { error -> Toast.makeText(context, friendly(error), Toast.LENGTH_LONG).show() }
                            }
                        }
                    ) { Text("Displayed once: new owner credentials") }
                }
            }
        )
    }
    // Closing the credentials dialog only clears the state; the gym list is not reloaded.
    credentials?.let { issued ->
        CredentialsDialog(issued) { credentials = null }
    }
}

/**
 * Form state lives in remembered vars, and submitting guards against double taps while createGym
 * is in flight.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateGymScreen(nav: NavHostController) {
    val context = LocalContext.current
    val admin = context.container.admin
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var slug by remember { mutableStateOf("") }
    // Once true, this flag is never reset, so later name edits leave the slug alone even if the
    // slug field is cleared.
    var slugEdited by remember { mutableStateOf(false) }
    var location by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var website by remember { mutableStateOf("") }
    // Branding colours start as hex strings and are sent exactly as typed; no format check happens
    // on this screen.
    var primary by remember { mutableStateOf("#C6FF00") }
    var accent by remember { mutableStateOf("#FF6D00") }
    var ownerName by remember { mutableStateOf("") }
    var ownerEmail by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var created by remember { mutableStateOf<Credentials?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("New gym") }, navigationIcon = {
                IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            })
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Gym", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                name,
                {
                    // Worked example: "My Gym & Spa!" lowercases to "my gym & spa!", runs of other
                    // characters become "my-gym-spa-", and trimming dashes gives "my-gym-spa",
                    // capped at 40 characters.
                    name = it
                    // Derive the slug from the name until the slug is edited by hand
                    if (!slugEdited) slug = it.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(40)
                },
                Modifier.fillMaxWidth(),
                label = { Text("Name") },
                singleLine = true
            )
            // Hand edits are only lowercased, not run through the character filter, so spaces or
            // symbols typed here reach the backend unchanged.
            OutlinedTextField(slug, { slug = it.lowercase(); slugEdited = true }, Modifier.fillMaxWidth(), label = { Text("Slug (TV link: /tv/$slug)") }, singleLine = true)
            OutlinedTextField(location, { location = it }, Modifier.fillMaxWidth(), label = { Text("Location") }, singleLine = true)
            OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), label = { Text("Address") }, singleLine = true)
            // Website is the only text field here without singleLine, so it can wrap across lines.
            OutlinedTextField(website, { website = it }, Modifier.fillMaxWidth(), label = { Text("Website") })
            Text("Plan: ₹399/month · everything included", style = MaterialTheme.typography.titleMedium)
            Text("Branding", style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(primary, { primary = it }, Modifier.weight(1f), label = { Text("Primary") }, singleLine = true)
                OutlinedTextField(accent, { accent = it }, Modifier.weight(1f), label = { Text("Accent") }, singleLine = true)
            }
            Text("Owner", style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(ownerName, { ownerName = it }, Modifier.fillMaxWidth(), label = { Text("Full name (optional)") }, singleLine = true)
            OutlinedTextField(ownerEmail, { ownerEmail = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
            // The enabled rule needs a non-blank name, a slug of at least 3 characters counted
            // before trimming, an email containing '@', and no request in flight.
            Button(
                onClick = {
                    submitting = true
                    scope.launch {
                        runCatching {
                            // Address example: address "12 Main St" with location "Pune" becomes
                            // "12 Main St, Pune"; if only one is filled, that one is sent alone;
                            // if both are blank, null is sent.
                            admin.createGym(
                                name = name.trim(),
                                slug = slug.trim(),
                                phone = null,
                                email = null,
                                // The backend keeps one address line; the location goes after it.
                                address = listOf(address, location).map { it.trim() }.filter { it.isNotEmpty() }.joinToString(", ").ifEmpty { null },
                                // A blank website is sent as "", which Gym.website reads; a null would not decode.
                                website = website.trim(),
                                primaryColor = primary,
                                accentColor = accent,
                                ownerEmail = ownerEmail.trim(),
                                ownerName = ownerName.trim(),
                            )
                        }.onSuccess { created = it }.onFailure { error ->
                            Toast.makeText(context, friendly(error), Toast.LENGTH_LONG).show()
                        }
                        // Runs after both outcomes because runCatching absorbs the error, so the
                        // button is enabled again after a failure.
                        submitting = false
                    }
                },
                enabled = !submitting && name.isNotBlank() && slug.length >= 3 && ownerEmail.contains('@'),
                modifier = Modifier.fillMaxWidth().height(52.dp)
            ) { Text(if (submitting) "Creating…" else "Create gym & owner login", fontWeight = FontWeight.Bold) }
            // This notice is fixed text; the expiry shown in CredentialsDialog comes from the
            // server response when it is present.
            Text("14-day trial starts now. The owner must set a new password on first login; the temporary one expires in 72 hours.", color = GymColors.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
    // Done both clears the result and pops back, so the form is left only after the credentials
    // have been shown.
    created?.let { credentials ->
        CredentialsDialog(credentials) { created = null; nav.popBackStack() }
    }
}

/**
 * onDismissRequest is empty, so tapping outside the dialog or pressing back does not close it;
 * only Done calls onDone, and Share leaves the dialog open.
 */
@Composable
private fun CredentialsDialog(credentials: Credentials, onDone: () -> Unit) {
    val context = LocalContext.current
    // The shareable message falls back to 72 hours when the response has no expiresInHours.
    val message = "Your TelnoRel login\nEmail: ${credentials.email}\nTemporary password: ${credentials.password}\nInstall the app, sign in, and set your own password. This password expires in ${credentials.expiresInHours ?: 72} hours."
    // Share wraps an ACTION_SEND plain-text intent in a chooser, so the admin picks which app
    // receives the message.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            TextButton(onClick = {
                context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message), "Share credentials"))
            }) { Text("Share") }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("Done") } },
        title = { Text("Owner credentials") },
        text = {
            Column {
                Text("Shown once. Share them with the owner now.", color = GymColors.warn)
                // The leading newline spaces the monospaced email and password away from the
                // warning line above.
                Text("\n${credentials.email}\n${credentials.password}", fontFamily = FontFamily.Monospace)
            }
        }
    )
}
