/*
 * Shows a searchable, filterable member list where staff can open a member, add one, or long-press
 * rows to pick several and pass them on to messaging. Typing updates query right away. After 250
 * ms it is copied to debounced, and that value, the filter and the inactive-day threshold feed the
 * rememberLoadable fetch from the gym repository. Selection is a set of member ids. While the set
 * is non-empty it swaps the top bar, hides the add button and changes what a row tap does.
 * Messaging routes read Outbox, so Outbox.targets is written before each navigate call.
 */
package app.telnorel.ui.members

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import app.telnorel.data.GymAccess
import app.telnorel.data.MemberFilter
import app.telnorel.data.MemberOverview
import app.telnorel.core.Fmt
import app.telnorel.getContainer
import app.telnorel.ui.components.EmptyState
import app.telnorel.ui.components.ErrorState
import app.telnorel.ui.components.MemberAvatar
import app.telnorel.ui.components.listPadding
import app.telnorel.ui.components.membershipColor
import app.telnorel.ui.components.rememberLoadable
import app.telnorel.ui.messaging.Outbox
import app.telnorel.ui.messaging.toTarget
import app.telnorel.ui.theme.GymColors

import kotlinx.coroutines.delay

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun MembersScreen(gym: GymAccess, nav: NavHostController) {
    val ctx = LocalContext.current
    val repo = getContainer(ctx).gym
    // rememberSaveable: query and filter survive configuration changes.
    val query = rememberSaveable { mutableStateOf("") }
    // Starts equal to query, so a query restored after a configuration change is used by the first
    // fetch without waiting for the debounce.
    val debounced = remember { mutableStateOf(query.value) }
    val filter = rememberSaveable { mutableStateOf(MemberFilter.All) }
    // Ids picked by long-press; a non-empty set means selection mode.
    val selected = remember { mutableStateOf(setOf<String>()) }
    // A new query value cancels the running effect, so only text that stays unchanged for 250 ms
    // reaches debounced. Typing "ann" quickly gives a single fetch for "ann" instead of one per
    // letter.
    LaunchedEffect(query.value) { delay(250); debounced.value = query.value }

    // Inactive threshold comes from the gym settings; 2 until they load.
    val inactiveDays = remember { mutableStateOf(2) }
    // Runs once while the screen stays composed. If repo.gym() fails, runCatching swallows the
    // error and the threshold stays at 2. When it succeeds, the new value feeds both the fetch and
    // the Inactive chip label.
    LaunchedEffect(Unit) {
        runCatching { repo.gym() }.onSuccess { inactiveDays.value = it.inactiveDays }
    }

    // Passes debounced rather than query, so the fetch only ever sees settled search text, along
    // with the current filter and threshold.
    val load = rememberLoadable(
        debounced.value,
        filter.value,
        inactiveDays.value
    ) { repo.members(filter.value, debounced.value, inactiveDays.value) }
    // Empty whenever load.value is null. The selection actions and the list below then work on no
    // rows until data arrives.
    val rows = load.value ?: emptyList()

    Scaffold(
        topBar = {
            if (selected.value.isEmpty()) {
                TopAppBar(title = { Text("Members") })
            } else {
                // Both actions build Outbox.targets only from ids that are still in rows. An id
                // selected before the search or filter changed is dropped without notice. Only the
                // WhatsApp action clears suggestedKind; the email action leaves it as it was.
                TopAppBar(
                    title = { Text("${selected.value.size} selected") },
                    navigationIcon = {
                        IconButton(onClick = { selected.value = emptySet() }) {
                            Icon(Icons.Default.Close, contentDescription = "Cancel selection")
                        }
                    },
                    actions = {
                        IconButton(onClick = {
                            Outbox.targets = rows.filter { it.id in selected.value }.map { it.toTarget() }
                            Outbox.suggestedKind = null
                            nav.navigate("whatsapp-queue")
                        }) { Icon(Icons.Default.Send, contentDescription = "WhatsApp selected") }
                        IconButton(onClick = {
                            Outbox.targets = rows.filter { it.id in selected.value }.map { it.toTarget() }
                            nav.navigate("email-compose")
                        }) { Icon(Icons.Default.Email, contentDescription = "Email selected") }
                    },
                )
            }
        },
        floatingActionButton = {
            if (selected.value.isEmpty()) {
                // Shown only outside selection mode, so adding a member and acting on a selection
                // never compete for the screen.
                ExtendedFloatingActionButton(
                    onClick = { nav.navigate("member/new") },
                    containerColor = GymColors.Lime, contentColor = GymColors.OnLime,
                    icon = { Icon(Icons.Default.PersonAdd, null) },
                    text = { Text("Add member") },
                )
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            OutlinedTextField(
                value = query.value, onValueChange = { query.value = it }, singleLine = true,
                placeholder = { Text("Search name or 4-digit ID") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            )
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per MemberFilter entry, in declaration order. The Inactive chip shows
                // the live threshold, for example "Inactive 2+ days" until the gym settings load.
                MemberFilter.entries.forEach { f ->
                    FilterChip(
                        selected = filter.value == f, onClick = { filter.value = f },
                        label = {
                            Text(
                                if (f == MemberFilter.Inactive) "Inactive ${inactiveDays.value}+ days"
                                else f.label,
                            )
                        },
                    )
                }
            }
            // Shows the refresh indicator only when earlier data exists. The very first load
            // therefore shows no pull spinner.
            PullToRefreshBox(
                isRefreshing = load.loading && load.value != null,
                onRefresh = load.reload, modifier = Modifier.fillMaxSize(),
            ) {
                // Order matters. The error screen appears only when there is no data at all, so a
                // failed reload keeps the old rows on screen. While the first load is still
                // pending, with no value and no error, the else branch draws an empty list.
                when {
                    load.error != null && load.value == null -> ErrorState(load.error!!, load.reload)
                    // The title uses the live query, not debounced, so for up to 250 ms it can
                    // name text newer than the results. The hint body appears only with the All
                    // filter and a blank query.
                    load.value != null && rows.isEmpty() -> EmptyState(
                        title = if (query.value.isBlank()) "No members here yet" else "No match for \"${query.value}\"",
                        body = if (filter.value == MemberFilter.All && query.value.isBlank())
                            "Tap Add member — it takes under a minute." else null,
                    )
                    else -> {
                        LazyColumn(Modifier.fillMaxSize(), contentPadding = listPadding) {
                            // Keying by id keeps each row's identity stable across reloads. This
                            // requires ids in rows to be unique.
                            items(rows, key = { it.id }) { m ->
                                val isSelected = m.id in selected.value
                                // A tap toggles the member while any selection exists and
                                // otherwise opens the member. A long-press always toggles, so it
                                // both starts and extends a selection.
                                MemberRow(
                                    m = m,
                                    selected = isSelected,
                                    onClick = {
                                        if (selected.value.isNotEmpty()) {
                                            // already in selection mode — tapping toggles this member
                                            selected.value = selected.value.toggle(m.id)
                                        } else {
                                            nav.navigate("member/${m.id}")
                                        }
                                    },
                                    onLongClick = { selected.value = selected.value.toggle(m.id) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one member line. A selected row gets a raised background and a check icon in place of the
 * avatar, so the click handlers decide the behaviour and this function only reflects the selected
 * flag.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
private fun MemberRow(m: MemberOverview, selected: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .background(if (selected) GymColors.SurfaceHigh else MaterialTheme.colorScheme.surface)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selected) {
            Icon(
                Icons.Default.CheckCircle, contentDescription = null,
                tint = GymColors.Lime, modifier = Modifier.width(44.dp),
            )
        } else {
            // The avatar ring appears only when the member is inside right now.
            MemberAvatar(m.name, m.photoPath, ring = if (m.insideNow) GymColors.In else null)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(m.name, fontWeight = FontWeight.SemiBold)
            // Joins the code and the lowercased last-visit text. The streak is added only above 1:
            // a streak of 3 appends " · 🔥3", while a streak of 1 adds nothing.
            Text(
                "${m.code} · Last visit ${Fmt.lastVisit(m.daysSinceVisit, m.lastVisitDate).lowercase()}" +
                    (if (m.streak > 1) " · 🔥${m.streak}" else ""),
                style = MaterialTheme.typography.bodySmall, color = GymColors.Muted,
            )
        }
        // The literal state "inactive" replaces the days-left text with "Inactive". The colour
        // still comes from membershipColor with the same state string.
        Text(
            if (m.membershipState == "inactive") "Inactive" else Fmt.daysLeft(m.daysLeft),
            style = MaterialTheme.typography.labelMedium,
            color = membershipColor(m.membershipState),
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Returns a new set instead of changing this one, so assigning it to selected.value registers as a
 * state change. Removing the last id leaves an empty set, which ends selection mode.
 */
private fun Set<String>.toggle(id: String): Set<String> =
    if (id in this) this - id else this + id
