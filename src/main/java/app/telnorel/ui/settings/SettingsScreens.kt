/*
 * Compose screens for the settings area: the More tab with its navigation rows, gym switching and
 * sign-out, a gym details form, a plan list with a dialog editor, and the score rule steppers.
 * Each screen gets its repository or session from `LocalContext.current.container`. Data is loaded
 * with `rememberLoadable` and drawn through `LoadableContent`. Edits live in remembered Compose
 * state and are only written back when Save is pressed. Saves and session changes run in
 * coroutines started from `rememberCoroutineScope`, so they are tied to the screen that started
 * them. `SettingsBar` and `Stepper` are shared by the settings screens, and `MoreItem` builds each
 * navigation row of the More tab.
 */
package app.telnorel.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import app.telnorel.container
import app.telnorel.core.Fmt
import app.telnorel.data.AppState
import app.telnorel.data.DayHours
import app.telnorel.data.Gym
import app.telnorel.data.GymAccess
import app.telnorel.data.Plan
import app.telnorel.data.friendly
import app.telnorel.ui.components.EmptyState
import app.telnorel.ui.components.GymLogo
import app.telnorel.ui.components.Loadable
import app.telnorel.ui.components.LoadableContent
import app.telnorel.ui.components.SectionHeader
import app.telnorel.ui.components.StatusChip
import app.telnorel.ui.components.listPadding
import app.telnorel.ui.components.rememberLoadable
import app.telnorel.ui.members.plainAmount
import app.telnorel.ui.theme.GymColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The day keys of gyms.hours, Monday first, with their labels. */
internal val weekdays = listOf("mon" to "Monday", "tue" to "Tuesday", "wed" to "Wednesday", "thu" to "Thursday", "fri" to "Friday", "sat" to "Saturday", "sun" to "Sunday")

/** The More tab: the screens no other tab leads to, switching gym and signing out. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MoreScreen(gym: GymAccess, isSuperAdmin: Boolean, nav: NavHostController) {
    // The session comes from the app container. Its state flow is collected as Compose state, so
    // the gym list below recomposes whenever the session state changes.
    val session = LocalContext.current.container.session
    val scope = rememberCoroutineScope()
    val state by session.state.collectAsState()
    // The gym list is empty unless the session state is `AppState.Ready`. While it is in any other
    // state, the Switch gym section below stays hidden.
    val gyms = (state as? AppState.Ready)?.context?.gyms.orEmpty()

    Scaffold(topBar = { TopAppBar(title = { Text("More") }) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())) {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                GymLogo(gym.name, gym.logoPath, 48.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(gym.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // The role string is shown with its first character upper-cased, so "owner" is
                    // displayed as "Owner".
                    Text(gym.role.replaceFirstChar { it.uppercase() }, color = GymColors.muted)
                }
            }
            SectionHeader("Members & messages")
            MoreItem(Icons.Default.CalendarMonth, "Attendance") { nav.navigate("attendance") }
            MoreItem(Icons.Default.Description, "Message templates") { nav.navigate("templates") }
            MoreItem(Icons.AutoMirrored.Filled.Chat, "WhatsApp queue") { nav.navigate("whatsapp-queue") }
            MoreItem(Icons.Default.Email, "Email members") { nav.navigate("email-compose") }
            MoreItem(Icons.Default.PersonSearch, "Win back members") { nav.navigate("win-back") }
            MoreItem(Icons.Default.Campaign, "Broadcast") { nav.navigate("broadcast") }
            SectionHeader("Your gym")
            MoreItem(Icons.Default.Settings, "Gym settings") { nav.navigate("settings/gym") }
            MoreItem(Icons.Default.Sell, "Plans") { nav.navigate("settings/plans") }
            MoreItem(Icons.Default.EmojiEvents, "Score rules") { nav.navigate("settings/scoring") }
            MoreItem(Icons.Default.Tv, "TV display") { nav.navigate("settings/tv") }
            // The admin entry is added to the list only when the caller passes `isSuperAdmin` as
            // true.
            if (isSuperAdmin) MoreItem(Icons.Default.AdminPanelSettings, "All gyms (admin)") { nav.navigate("admin") }
            // Offered only to a user with more than one gym; the current one is ticked.
            if (gyms.size > 1) {
                SectionHeader("Switch gym")
                gyms.forEach { g ->
                    ListItem(
                        headlineContent = { Text(g.name) },
                        supportingContent = { Text(g.role.replaceFirstChar { it.uppercase() }) },
                        trailingContent = { if (g.gymId == gym.gymId) Icon(Icons.Default.Check, "Current gym", tint = GymColors.lime) },
                        modifier = Modifier.clickable(enabled = g.gymId != gym.gymId) {
                            // The row for the current gym has its click disabled, so only other
                            // gyms start a switch. The coroutine belongs to the remembered scope
                            // and is cancelled if `MoreScreen` leaves composition.
                            scope.launch { moreScreenSwitchGym(session, g) }
                        },
                    )
                }
            }
            // Sign-out also runs in the screen's coroutine scope, the same way as a gym switch.
            OutlinedButton(
                onClick = { scope.launch { moreScreenSignOut(session) } },
                modifier = Modifier.padding(16.dp).fillMaxWidth(),
            ) {
                Icon(Icons.AutoMirrored.Filled.Logout, null)
                Spacer(Modifier.width(8.dp))
                Text("Sign out")
            }
        }
    }
}

/**
 * One navigation row of the More tab: a lime-tinted icon, a label, and the whole row clickable.
 * The icon has a null content description because the label already names the row.
 */
@Composable
private fun MoreItem(icon: ImageVector, label: String, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(label) },
        leadingContent = { Icon(icon, null, tint = GymColors.lime) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsBar(title: String, nav: NavHostController) {
    // Top bar shared by the settings screens. Its back arrow pops the navigation back stack.
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = { nav.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        },
    )
}

/** A whole number changed with − and + buttons. */
@Composable
private fun Stepper(label: String, shown: String, onLess: () -> Unit, onMore: () -> Unit) {
    // The stepper holds no number of its own. The caller keeps the value, clamps it in `onLess`
    // and `onMore`, and passes in the ready-made `shown` text.
    Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label)
            Text(shown, color = GymColors.muted, style = MaterialTheme.typography.bodySmall)
        }
        // Both content descriptions include the label, so screen readers can tell apart the
        // buttons of several steppers on one screen.
        IconButton(onClick = onLess) { Icon(Icons.Default.Remove, "Less: $label") }
        IconButton(onClick = onMore) { Icon(Icons.Default.Add, "More: $label") }
    }
}

/** The gym's details, check-in mode, inactivity rule and opening hours. */
@Composable
fun GymSettingsScreen(nav: NavHostController) {
    val repo = LocalContext.current.container.gym
    // The gym is fetched through `rememberLoadable`, and the form is drawn through
    // `LoadableContent`, which passes it the loaded `Gym`.
    val gym = rememberLoadable { repo.gym() }
    Scaffold(topBar = { SettingsBar("Gym settings", nav) }) { padding ->
        LoadableContent(gym) { g -> GymSettingsForm(g, Modifier.padding(padding), nav) }
    }
}

/**
 * Editable form for one loaded gym. Every field is local state that is passed to `gymSettingsSave`
 * when Save is pressed.
 */
@Composable
private fun GymSettingsForm(gym: Gym, modifier: Modifier, nav: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded from the loaded gym on first composition; edits stay local until saved.
    val name = remember { mutableStateOf(gym.name) }
    // `orEmpty` turns a null phone, and the optional fields below it, into an empty string so the
    // text field has something to edit.
    val phone = remember { mutableStateOf(gym.phone.orEmpty()) }
    val email = remember { mutableStateOf(gym.email.orEmpty()) }
    val address = remember { mutableStateOf(gym.address.orEmpty()) }
    val mapUrl = remember { mutableStateOf(gym.mapUrl.orEmpty()) }
    val rules = remember { mutableStateOf(gym.houseRules.orEmpty()) }
    val mode = remember { mutableStateOf(gym.checkinMode) }
    // The inactivity day count is held in an int state, which stores a plain `Int` without boxing.
    val inactive = remember { mutableIntStateOf(gym.inactiveDays) }
    val autoEmail = remember { mutableStateOf(gym.autoInactivityEmail) }
    // The edit map always gets exactly the seven `weekdays` keys. A day missing from `gym.hours`
    // is put in as null, and any other key in `gym.hours` is left out of the map.
    val hours = remember { mutableStateMapOf<String, DayHours?>().apply { weekdays.forEach { (day, _) -> put(day, gym.hours[day]) } } }
    // `busy` disables the Save button and changes its text while a save is running.
    val busy = remember { mutableStateOf(false) }

    // `imePadding` keeps the lower fields above the on-screen keyboard, and `verticalScroll` lets
    // the long form scroll.
    Column(modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState())) {
        SectionHeader("Details")
        SettingsField(name, "Gym name")
        SettingsField(phone, "Phone", KeyboardType.Phone)
        SettingsField(email, "Email", KeyboardType.Email)
        SettingsField(address, "Address")
        SettingsField(mapUrl, "Map link", KeyboardType.Uri)
        SettingsField(rules, "House rules", singleLine = false)

        SectionHeader("Check-in")
        // `mode` stores one of these keys. If `gym.checkinMode` holds any other value, no radio
        // button starts selected until the user picks one.
        listOf("qr" to "QR pass", "qr_face" to "QR or face", "face" to "Face only").forEach { (key, label) ->
            Row(
                Modifier.fillMaxWidth().selectable(mode.value == key) { mode.value = key }.padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The radio button's onClick is null, so the row's `selectable` handles the tap.
                // The whole row is then one touch target instead of two competing ones.
                RadioButton(mode.value == key, null)
                Text(label)
            }
        }
        // The day count cannot go below 1 and has no upper limit. Pressing minus at 1 leaves it at
        // 1.
        Stepper(
            "Inactive after", "${inactive.intValue} days without a visit",
            { inactive.intValue = (inactive.intValue - 1).coerceAtLeast(1) }, { inactive.intValue++ },
        )
        Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Email inactive members automatically", Modifier.weight(1f))
            Switch(autoEmail.value, { autoEmail.value = it })
        }

        SectionHeader("Opening hours")
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // `HoursEditor` gets the state map itself and writes changes straight into it. Those
            // changes are what the save reads later.
            HoursEditor(weekdays, hours)
        }
        // `busy` is set before the coroutine is launched, so the button is disabled on the next
        // recomposition even if the save has not started yet.
        Button(
            onClick = {
                busy.value = true
                scope.launch {
                    // The state holders are passed, not their values. The save therefore reads
                    // whatever the fields hold when it runs, and it also receives `busy`.
                    gymSettingsSave(context.container, name, phone, email, address, mapUrl, rules, mode, inactive, autoEmail, hours, nav, context, busy)
                }
            },
            modifier = Modifier.padding(16.dp).fillMaxWidth().height(54.dp),
            enabled = !busy.value,
        ) { Text(if (busy.value) "Saving…" else "Save", fontWeight = FontWeight.Bold) }
    }
}

/**
 * Text field bound to a `MutableState`: each change is written straight back into the state. The
 * keyboard type is only a hint to the input method.
 */
@Composable
private fun SettingsField(state: MutableState<String>, label: String, keyboard: KeyboardType = KeyboardType.Text, singleLine: Boolean = true) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp).fillMaxWidth(),
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
    )
}

/** The gym's plans, active and not; tap one to edit it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlansScreen(gym: GymAccess, nav: NavHostController) {
    val repo = LocalContext.current.container.gym
    val scope = rememberCoroutineScope()
    // Inactive plans are loaded as well, so they stay on the list and carry an Inactive chip.
    val plans = rememberLoadable { repo.plans(includeInactive = true) }
    // Holds the plan being edited. Null means no dialog; setting a plan here opens the editor.
    val editing = remember { mutableStateOf<Plan?>(null) }

    Scaffold(
        topBar = { SettingsBar("Plans", nav) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                // A blank id makes savePlan insert a new plan.
                onClick = { editing.value = Plan(name = "", durationValue = 1, durationUnit = "month", price = 0.0) },
                icon = { Icon(Icons.Default.Add, null) },
                text = { Text("Add plan") },
                containerColor = GymColors.lime,
                contentColor = GymColors.onLime,
            )
        },
    ) { padding ->
        LoadableContent(plans) { list ->
            LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = listPadding) {
                // For an empty list, an empty-state row is shown, and the `items` call after it
                // then adds nothing.
                if (list.isEmpty()) item { EmptyState("No plans yet", "Add the memberships you sell, like Monthly or Quarterly.") }
                items(list, contentType = PlansItemsDefault) { plan ->
                    ListItem(
                        headlineContent = { Text(plan.name, fontWeight = FontWeight.SemiBold) },
                        supportingContent = { Text(plan.durationLabel) },
                        trailingContent = {
                            Column(horizontalAlignment = Alignment.End) {
                                // The price is formatted in the currency of the current gym
                                // access.
                                Text(Fmt.money(plan.price, gym.currency))
                                if (!plan.active) StatusChip("Inactive", GymColors.muted)
                            }
                        },
                        modifier = Modifier.clickable(onClick = PlanSelectAction(plan, editing)),
                    )
                }
            }
        }
    }
    // The dialog is drawn outside the Scaffold whenever a plan is being edited. It closes when
    // `editing` is set back to null.
    editing.value?.let { plan -> PlanEditor(plan, plans, editing, scope) }
}

/**
 * Dialog that edits one plan. The fields are local text states, and `planSave` gets them together
 * with the plan list and the `editing` state.
 */
@Composable
private fun PlanEditor(plan: Plan, plans: Loadable<List<Plan>>, editing: MutableState<Plan?>, scope: CoroutineScope) {
    val context = LocalContext.current
    // `remember(plan)` is keyed on the plan, so opening a different plan reseeds every field. The
    // same plan keeps its edits across recompositions.
    val name = remember(plan) { mutableStateOf(plan.name) }
    val value = remember(plan) { mutableStateOf(plan.durationValue.toString()) }
    val unit = remember(plan) { mutableStateOf(plan.durationUnit) }
    // A new plan, recognised by its blank id, starts with an empty price field instead of its
    // placeholder price of 0.0.
    val price = remember(plan) { mutableStateOf(if (plan.id.isBlank()) "" else plan.price.plainAmount()) }
    val active = remember(plan) { mutableStateOf(plan.active) }

    AlertDialog(
        onDismissRequest = { editing.value = null },
        title = { Text(if (plan.id.isBlank()) "New plan" else "Edit plan") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name.value, { name.value = it }, label = { Text("Plan name") }, singleLine = true)
                // The duration field keeps only digits, at most three of them: typing "12a34"
                // leaves "123". Save stays disabled until the text parses as an int.
                OutlinedTextField(
                    value.value, { value.value = it.filter(Char::isDigit).take(3) },
                    label = { Text("Duration") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only "day" and "month" can be chosen. A plan stored with any other unit
                    // shows neither chip selected until one is tapped.
                    FilterChip(unit.value == "day", { unit.value = "day" }, { Text("Days") })
                    FilterChip(unit.value == "month", { unit.value = "month" }, { Text("Months") })
                }
                OutlinedTextField(
                    price.value, { price.value = it.filter { ch -> ch.isDigit() || ch == '.' } },
                    label = { Text("Price") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                // An inactive plan stays on this list but is no longer offered when renewing.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Offered when renewing", Modifier.weight(1f))
                    // This switch sets `active`. Turning it off is what gives the plan the
                    // Inactive chip in the list.
                    Switch(active.value, { active.value = it })
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { scope.launch { planSave(context.container.gym, plan, name, value, unit, price, active, plans, editing, context) } },
                enabled = name.value.isNotBlank() && value.value.toIntOrNull() != null && price.value.toDoubleOrNull() != null,
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = { editing.value = null }) { Text("Cancel") } },
    )
}

/** How many visits a week keep a member's streak going, and how many rest days it forgives. */
@Composable
fun ScoreRulesScreen(nav: NavHostController) {
    val context = LocalContext.current
    val repo = context.container.gym
    // The score config is loaded once per screen. The steppers are created only inside
    // `LoadableContent`, after a config is available.
    val config = rememberLoadable { repo.scoreConfig() }
    Scaffold(topBar = { SettingsBar("Score rules", nav) }) { padding ->
        LoadableContent(config) { c ->
            val scope = rememberCoroutineScope()
            // The steppers are seeded from the loaded config, and `remember` without a key keeps
            // the edited numbers across recompositions.
            var target by remember { mutableIntStateOf(c.weeklyTarget) }
            var rest by remember { mutableIntStateOf(c.restDaysAllowed) }
            var busy by remember { mutableStateOf(false) }
            Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())) {
                Text(
                    "Members keep their streak and climb the TV leaderboard by training often enough each week.",
                    Modifier.padding(16.dp), color = GymColors.muted, style = MaterialTheme.typography.bodySmall,
                )
                // The weekly target stays within 1 to 7. At 7, pressing plus leaves it at 7.
                Stepper("Weekly target", "$target visits a week", { target = (target - 1).coerceAtLeast(1) }, { target = (target + 1).coerceAtMost(7) })
                // Rest days stay within 0 to 6. The label switches to the singular form only when
                // the count is exactly 1.
                Stepper("Rest days allowed", if (rest == 1) "1 rest day a week" else "$rest rest days a week", { rest = (rest - 1).coerceAtLeast(0) }, { rest = (rest + 1).coerceAtMost(6) })
                Button(
                    onClick = {
                        busy = true
                        scope.launch {
                            // A successful update shows a toast and leaves the screen. A failure
                            // shows the error's friendly text, and the user stays on the screen to
                            // try again.
                            runCatching { repo.updateScoreConfig(target, rest) }
                                .onSuccess {
                                    context.toast("Score rules saved")
                                    nav.popBackStack()
                                }
                                .onFailure { context.toast(it.friendly()) }
                            // `busy` is cleared after either outcome. After a success the screen
                            // has already been popped.
                            busy = false
                        }
                    },
                    modifier = Modifier.padding(16.dp).fillMaxWidth().height(54.dp),
                    enabled = !busy,
                ) { Text(if (busy) "Saving…" else "Save", fontWeight = FontWeight.Bold) }
            }
        }
    }
}
