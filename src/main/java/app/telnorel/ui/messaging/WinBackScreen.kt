/*
 * Shows gym members returned by the inactive filter, lets staff tick which of them to email, pick
 * an email template and preview it, then hands the ticked members and the chosen template to
 * sendTemplateEmail. One rememberLoadable call loads everything into WinBackData: the threshold in
 * days, the lapsed members, the email templates and a map of recently contacted member ids. A
 * LaunchedEffect derives the default selection and template from that data. The rows, the All and
 * None buttons and the bottom button then all read and write the same selected, chosen and sending
 * state. ago turns stored timestamps into short relative phrases for the rows.
 */
package app.telnorel.ui.messaging

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import app.telnorel.getContainer
import app.telnorel.core.parseInstant
import app.telnorel.data.GymAccess
import app.telnorel.data.MemberFilter
import app.telnorel.data.Template
import app.telnorel.ui.components.EmptyState
import app.telnorel.ui.components.LoadableContent
import app.telnorel.ui.components.rememberLoadable
import app.telnorel.ui.theme.GymColors

import java.time.Duration
import java.time.Instant

import kotlinx.coroutines.launch

/**
 * Window for "recently emailed": with 3, a member who got the we_miss_you email within the last 72
 * hours counts as already contacted and starts unticked.
 */
private const val RECENT_DAYS = 3L

/** Lists members who have stopped checking in and emails them a win-back template. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WinBackScreen(gym: GymAccess, nav: NavHostController) {
    val context = LocalContext.current
    val repo = context.getContainer().gym
    val scope = rememberCoroutineScope()

    // Runs the repository calls in order, since the gym record supplies inactiveDays, which the
    // member query then uses as its cutoff; until it finishes members.value is null, so the title
    // falls back, the bottom bar is hidden and the defaults effect returns early.
    val members = rememberLoadable<WinBackData> {
        // Shadows the screen's gym parameter inside this block only.
        val gym = repo.gym()
        val days = gym.inactiveDays
        // Sorting by descending id fixes the row order, which also sets the send order and which
        // member the preview uses.
        val lapsed = repo.members(MemberFilter.Inactive, "", days).sortedByDescending { it.id }
        // Instant.toString gives an ISO-8601 UTC string for now minus 3 days; only we_miss_you
        // emails to the lapsed ids are checked against it.
        val since = Instant.now().minus(Duration.ofDays(RECENT_DAYS)).toString()
        // The templates to offer, and who has been emailed recently enough to skip.
        WinBackData(
            days,
            lapsed,
            repo.templates("email").sortedBy { it.id },
            repo.recentlyEmailed("we_miss_you", since, lapsed.map { it.id }),
        )
    }

    // Every member worth emailing, ticked by default: they have an address, and
    // haven't been contacted in the last few days.
    val selected = remember { mutableStateOf(emptySet<String>()) }
    // The template the chips mark and the send uses; it stays null until defaults run or when no
    // email template exists, which keeps the send button disabled.
    val chosen = remember { mutableStateOf<Template?>(null) }
    // True while a send is in flight; it disables the button and swaps its label.
    val sending = remember { mutableStateOf(false) }

    // Keyed on the loaded value, so it runs when data arrives and again whenever a new value
    // replaces it, each time resetting both the selection and the template choice.
    LaunchedEffect(members.value) {
        val data = members.value ?: return@LaunchedEffect
        // Members without an address or already in data.recent start unticked; their rows are
        // disabled and All leaves them out, so they cannot be ticked at all.
        selected.value = data.members
            .filter { it.email != null && it.id !in data.recent }
            .map { it.id }
            .toSet()
        // Prefers the first template of kind we_miss_you in id order, else the first template of
        // any kind.
        chosen.value = data.templates.firstOrNull { it.kind == "we_miss_you" }
            ?: data.templates.firstOrNull()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    val data = members.value
                    Text(data?.let { "Not coming for ${it.days}+ days" } ?: "Win back members")
                },
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }) {
                        androidx.compose.material3.Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
        bottomBar = {
            val data = members.value
            if (data != null && data.members.isNotEmpty()) {
                // The bar only appears once data has loaded with at least one member, so the empty
                // state shows no button.
                Surface(tonalElevation = 3.dp) {
                    // sending is set before the coroutine is launched so the button is disabled on
                    // this same click; the targets are the ticked members in list order, converted
                    // with toTarget.
                    Button(
                        onClick = {
                            sending.value = true
                            scope.launch { sendTemplateEmail(context, nav, repo, data.members.filter { it.id in selected.value }.map { it.toTarget() }, chosen, sending) }
                        },
                        enabled = chosen.value != null && selected.value.isNotEmpty() && !sending.value,
                        modifier = Modifier
                            .fillMaxWidth()
                            .navigationBarsPadding()
                            .padding(16.dp)
                            .height(52.dp),
                    ) {
                        // For example, 1 ticked gives "Email 1 member" and 3 ticked gives "Email 3
                        // members".
                        Text(
                            if (sending.value) "Sending…"
                            else "Email ${selected.value.size} member${if (selected.value.size == 1) "" else "s"}",
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        },
    ) { padding ->
        LoadableContent(members) { data ->
            if (data.members.isEmpty()) {
                Column(Modifier.padding(padding)) {
                    // Reached when the inactive query returned nobody; the message quotes the same
                    // threshold in days the query used.
                    EmptyState(
                        "Everyone's showing up",
                        "No member with a running plan has been away for ${data.days}+ days.",
                    )
                }
            } else {
                // Counts as "of N" in the header; the "All" button ticks these members, less
                // the recently contacted ones, whose rows can't be unticked.
                val withEmail = data.members.filter { it.email != null }
                // The member the preview is filled in for: the first one ticked,
                // else the first with an email address.
                val sample = data.members.firstOrNull { it.id in selected.value }
                    ?: withEmail.firstOrNull()
                val listState = rememberLazyListState()
                LazyColumn(
                    modifier = Modifier.padding(padding).fillMaxSize(),
                    state = listState,
                ) {
                    // The first list item holds the intro, template chips, preview and counter, so
                    // they scroll away with the rows.
                    item {
                            Column(
                                modifier = Modifier.padding(horizontal = 16.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                Text(
                                    "Members with an active plan who haven't checked in for " +
                                        "${data.days} or more days. Untick anyone you don't want to email.",
                                    color = GymColors.muted,
                                )
                                // Template picker.
                                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Keying chips by template id lets animateItem track each
                                    // chip; picking a chip only replaces chosen and leaves the
                                    // member selection alone.
                                    items(data.templates, key = { it.id }) { t ->
                                        FilterChip(
                                            modifier = Modifier.animateItem(),
                                            selected = chosen.value?.id == t.id,
                                            onClick = { chosen.value = t },
                                            label = { Text(t.label) },
                                        )
                                    }
                                }
                                // Preview, filled in for the sample member.
                                val template = chosen.value
                                // The preview is skipped when no template is chosen, or when no
                                // member is ticked and none has an address.
                                if (template != null && sample != null) {
                                    Surface(
                                        shape = MaterialTheme.shapes.medium,
                                        color = MaterialTheme.colorScheme.surfaceVariant,
                                    ) {
                                        Column(Modifier.fillMaxWidth().padding(12.dp)) {
                                            // A template without a subject previews an empty
                                            // subject line; the gym name comes from the screen's
                                            // gym parameter, not from the record loaded above.
                                            Text(
                                                fillTemplate(template.subject ?: "", sample.toTarget(), gym.name),
                                                fontWeight = FontWeight.SemiBold,
                                            )
                                            Text(
                                                fillTemplate(template.body, sample.toTarget(), gym.name),
                                                color = GymColors.muted,
                                                style = MaterialTheme.typography.bodySmall,
                                            )
                                        }
                                    }
                                }
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The total counts every member with an address, including
                                    // contacted ones that can't be ticked, so 5 with email and 2
                                    // contacted shows at most "3 of 5 selected".
                                    Text(
                                        "${selected.value.size} of ${withEmail.size} selected",
                                        fontWeight = FontWeight.SemiBold,
                                        modifier = Modifier.weight(1f),
                                    )
                                    // Replaces the selection rather than adding to it: members
                                    // with an address, minus the ids in data.recent.
                                    TextButton(onClick = { selected.value = withEmail.map { it.id }.toSet() - data.recent.keys }) {
                                        Text("All")
                                    }
                                    // Clearing the selection also disables the send button.
                                    TextButton(onClick = { selected.value = emptySet() }) { Text("None") }
                                }
                            }
                        }
                        // Rows are keyed by member id so toggling and reloads keep each row's
                        // identity and animation.
                        items(data.members, key = { it.id }) { m ->
                            val contacted = m.id in data.recent
                            HorizontalDivider()
                            // The whole row is the toggle target and is disabled for contacted
                            // members and those without an address; the checkbox below passes
                            // null, so it only mirrors the state.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .animateItem()
                                    .toggleable(
                                        value = selected.value.contains(m.id),
                                        enabled = !contacted && m.email != null,
                                        onValueChange = { on ->
                                            selected.value =
                                                if (on) selected.value + m.id
                                                else selected.value - m.id
                                        },
                                    )
                                    .padding(horizontal = 16.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Checkbox(checked = selected.value.contains(m.id), onCheckedChange = null)
                                Column(Modifier.weight(1f).padding(start = 4.dp)) {
                                    Text(m.name, fontWeight = FontWeight.SemiBold)
                                    Text(
                                        when {
                                            // Checked first, so a member with no address shows
                                            // this even if they are also in data.recent.
                                            m.email == null -> "No email address on file"
                                            contacted -> {
                                                // data.recent holds when the we_miss_you email went;
                                                // falls back to "an email" when no loaded template
                                                // is of that kind.
                                                val kind = data.templates.firstOrNull { t ->
                                                    t.kind == "we_miss_you"
                                                }?.label ?: "an email"
                                                "Already sent $kind ${ago(data.recent[m.id] ?: "")}"
                                            }
                                            // A member who has never attended shows their address
                                            // with "never checked in" instead of a time.
                                            m.lastAttendedAt == null -> "${m.email} · never checked in"
                                            else -> "${m.email} · last here ${ago(m.lastAttendedAt)}"
                                        },
                                        color = GymColors.muted,
                                        style = MaterialTheme.typography.bodySmall,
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
 * Turns an ISO timestamp into whole days before now, truncated, so 1 day 23 hours gives
 * "yesterday" and 50 hours gives "2 days ago".
 */
internal fun ago(iso: String): String {
    // Any failure while parsing or measuring yields 0, so a timestamp that can't be read shows as
    // "today".
    val days = runCatching { Duration.between(parseInstant(iso), Instant.now()).toDays() }.getOrDefault(0L)
    return when (days) {
        0L -> "today"
        1L -> "yesterday"
        else -> "$days days ago"
    }
}
