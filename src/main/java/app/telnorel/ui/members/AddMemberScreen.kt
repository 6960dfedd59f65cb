package app.telnorel.ui.members

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import app.telnorel.container
import app.telnorel.core.Fmt
import app.telnorel.data.GymAccess
import app.telnorel.data.GymRepository
import app.telnorel.data.Plan
import app.telnorel.data.friendly
import app.telnorel.ui.theme.GymColors

import java.io.ByteArrayOutputStream
import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Add a member with their first membership, or edit a member's details when [id] is given. The
 * form's fields are state holders that [AddMemberSaveAction] hands to [save] as they are.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddMemberScreen(gym: GymAccess, nav: NavHostController, id: String?) {
    val context = LocalContext.current
    val repo = context.container.gym
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val gender = remember { mutableStateOf("") }
    val dob = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val weight = remember { mutableStateOf("") }
    val photo = remember { mutableStateOf<ByteArray?>(null) }
    val planId = remember { mutableStateOf("") }
    val start = remember { mutableStateOf(LocalDate.now().toString()) }
    val amount = remember { mutableStateOf("") }
    var plans by remember { mutableStateOf<List<Plan>>(emptyList()) }

    // A new member picks one of the gym's active plans (the first is preselected, its price seeds
    // the amount); an edit starts from the member's saved details.
    LaunchedEffect(id) {
        if (id == null) {
            runCatching { repo.plans(includeInactive = false) }
                .onSuccess { loaded ->
                    plans = loaded
                    loaded.firstOrNull()?.let { planId.value = it.id; amount.value = it.price.plainAmount() }
                }
                .onFailure { error.value = it.friendly() }
        } else {
            runCatching { repo.member(id) }
                .onSuccess { m ->
                    name.value = m.name
                    phone.value = m.phone.orEmpty()
                    email.value = m.email.orEmpty()
                    gender.value = m.gender.orEmpty()
                    dob.value = m.dob.orEmpty()
                    notes.value = m.notes.orEmpty()
                    weight.value = m.weightKg?.plainAmount().orEmpty()
                }
                .onFailure { error.value = it.friendly() }
        }
    }

    // The camera's preview picture is kept as JPEG bytes and uploaded on save.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        bitmap ?: return@rememberLauncherForActivityResult
        photo.value = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (id == null) "New member" else "Edit member") },
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            TextButton(onClick = { camera.launch(null) }) {
                Text(if (photo.value == null) "Take photo" else "Photo taken · retake")
            }
            Field(name, "Name")
            Field(phone, "Phone", KeyboardType.Phone)
            Field(email, "Email", KeyboardType.Email)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("male" to "Male", "female" to "Female", "other" to "Other").forEach { (value, label) ->
                    // Tapping the chosen gender again clears it.
                    FilterChip(
                        selected = gender.value == value,
                        onClick = { gender.value = if (gender.value == value) "" else value },
                        label = { Text(label) },
                    )
                }
            }
            Field(dob, "Date of birth (YYYY-MM-DD)")
            Field(weight, "Weight (kg)", KeyboardType.Decimal)
            OutlinedTextField(
                value = notes.value, onValueChange = { notes.value = it },
                label = { Text("Notes") }, modifier = Modifier.fillMaxWidth(),
            )
            // The plan, start and amount make the first membership, so they are asked only for a
            // new member; later periods come from Renew on the profile.
            if (id == null) {
                Text("Plan", style = MaterialTheme.typography.titleMedium)
                plans.forEach { plan ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().clickable {
                            planId.value = plan.id
                            amount.value = plan.price.plainAmount()
                        },
                    ) {
                        RadioButton(
                            selected = planId.value == plan.id,
                            onClick = {
                                planId.value = plan.id
                                amount.value = plan.price.plainAmount()
                            },
                        )
                        Column(Modifier.weight(1f)) {
                            Text(plan.name, fontWeight = FontWeight.SemiBold)
                            Text(plan.durationLabel, style = MaterialTheme.typography.bodySmall, color = GymColors.muted)
                        }
                        Text(Fmt.money(plan.price, gym.currency))
                    }
                }
                Field(start, "Start date (YYYY-MM-DD)")
                Field(amount, "Amount", KeyboardType.Decimal)
            }
            if (error.value.isNotEmpty()) Text(error.value, color = GymColors.denied)
            Button(
                onClick = AddMemberSaveAction(
                    scope, busy, error, id.orEmpty(), repo, nav, context,
                    name, phone, email, gender, dob, notes, weight, photo, planId, start, amount,
                ),
                enabled = !busy.value && name.value.isNotBlank() && (id != null || planId.value.isNotEmpty()),
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) {
                Text(if (id == null) "Add member" else "Save", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
private fun Field(state: MutableState<String>, label: String, type: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = state.value, onValueChange = { state.value = it },
        label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = type),
    )
}

/**
 * An empty [editId] creates the member with the first membership through `create_member`, then
 * uploads the photo and reports the welcome email; otherwise the member's details are updated.
 * The screen closes on success; a failure (e.g. the gym's member limit) shows its reason.
 */
internal fun save(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>, editId: String,
    repo: GymRepository, nav: NavHostController, context: Context,
    name: MutableState<String>, phone: MutableState<String>, email: MutableState<String>, gender: MutableState<String>,
    dob: MutableState<String>, notes: MutableState<String>, weight: MutableState<String>, photo: MutableState<ByteArray?>,
    planId: MutableState<String>, start: MutableState<String>, amount: MutableState<String>,
) {
    busy.value = true
    error.value = ""
    scope.launch {
        runCatching {
            if (editId.isEmpty()) {
                val created = repo.createMember(
                    name = name.value.trim(), phone = phone.value.trim(), email = email.value.trim(),
                    planId = planId.value,
                    start = start.value.trim().takeIf { it.isNotEmpty() }?.let(LocalDate::parse),
                    amount = amount.value.toDoubleOrNull(),
                    gender = gender.value.takeIf { it.isNotEmpty() },
                    dob = dob.value.trim().takeIf { it.isNotEmpty() }?.let(LocalDate::parse),
                    weight = weight.value.toDoubleOrNull(),
                    notes = notes.value.trim().takeIf { it.isNotEmpty() },
                )
                photo.value?.let { repo.uploadPhoto(created.memberId, it) }
                sendWelcomeEmail(context, repo, created, email)
            } else {
                repo.updateMember(editId, buildJsonObject {
                    put("name", name.value.trim())
                    put("phone", phone.value.trim().takeIf { it.isNotEmpty() })
                    put("email", email.value.trim().takeIf { it.isNotEmpty() })
                    put("gender", gender.value.takeIf { it.isNotEmpty() })
                    put("dob", dob.value.trim().takeIf { it.isNotEmpty() })
                    put("weight_kg", weight.value.toDoubleOrNull())
                    put("notes", notes.value.trim().takeIf { it.isNotEmpty() })
                })
                photo.value?.let { repo.uploadPhoto(editId, it) }
            }
        }.onSuccess { nav.popBackStack() }
            .onFailure { error.value = it.friendly() }
        busy.value = false
    }
}
