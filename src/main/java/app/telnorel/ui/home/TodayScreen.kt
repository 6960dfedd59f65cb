/*
 * Builds the gym's home screen for the current day. One suspending load fetches a summary, the
 * alert list and template data in parallel, and a LazyColumn renders stat tiles, an attendance
 * calendar and one section per alert kind in the order of sectionTitles. Row actions either
 * navigate (member page, win-back, WhatsApp queue through the shared Outbox) or set the renewing
 * or emailing state, which opens RenewSheet or the email confirm dialog drawn after the Scaffold.
 * An entry effect asks for notification permission, opens the kiosk when it is active and runs the
 * daily tasks.
 */
package app.telnorel.ui.home

import android.Manifest
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import app.telnorel.core.Fmt
import app.telnorel.data.Alert
import app.telnorel.data.GymAccess
import app.telnorel.data.MemberFilter
import app.telnorel.getContainer
import app.telnorel.kiosk.KioskActivity
import app.telnorel.ui.components.EmptyState
import app.telnorel.ui.components.GymLogo
import app.telnorel.ui.components.MemberAvatar
import app.telnorel.ui.components.SectionHeader
import app.telnorel.ui.components.StatTile
import app.telnorel.ui.components.listPadding
import app.telnorel.ui.components.rememberLoadable
import app.telnorel.ui.members.RenewSheet
import app.telnorel.ui.messaging.Outbox
import app.telnorel.ui.messaging.templateKindFor
import app.telnorel.ui.messaging.toTarget
import app.telnorel.ui.theme.GymColors

import java.time.LocalDate

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Today: operational stats, the attendance overview, and the at-risk lists, each with one-tap
 * buttons to reach out (WhatsApp / email), renew, or dismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TodayScreen(gym: GymAccess, nav: NavHostController) {
    val context = LocalContext.current
    val container = context.getContainer()
    // Scope tied to this composable's lifetime: coroutines launched from it for dismissing and
    // emailing are cancelled when TodayScreen leaves composition.
    val scope = rememberCoroutineScope()

    // One suspending load for the whole screen; the three parts are fetched concurrently.
    val data = rememberLoadable {
        // Destructures the Triple from coroutineScopeAsync, so the three results come back in the
        // order the lambdas are listed, whichever finishes first.
        val (summary, alerts, whatsapp) = coroutineScopeAsync(
            { HomeSummaryLoader(container)() },
            { TodayAlertsBlock(container)() },
            { TodayTemplatesBlock(container)() },
        )
        // If any of the three loads throws, this line is never reached and the whole load fails,
        // not just one part.
        TodayData(summary, alerts, whatsapp)
    }
    // Non-null while the renew sheet is open for that alert; the sheet is drawn below the Scaffold
    // whenever this is set.
    var renewing by remember { mutableStateOf<Alert?>(null) }
    // Kept as a MutableState object rather than only a delegate so the state itself can be handed
    // to SendEmailAction, while emailing reads and writes the same value.
    val emailingState = remember { mutableStateOf<Alert?>(null) }
    var emailing by emailingState

    // Ask for notification permission (Android 13+), then run the daily tasks once a day.
    val notifPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {}
    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition or reload.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Kiosk mode is active → go straight to the kiosk screen.
        if (container.prefs.isKioskActive()) {
            // Launched on every entry while kiosk mode is on, so returning to this screen opens
            // the kiosk again.
            context.startActivity(Intent(context, KioskActivity::class.java))
        }
        // At most one automatic pass of the daily tasks per calendar day; the day is only
        // recorded when they succeed.
        val today = LocalDate.now().toString()
        // LocalDate.toString gives an ISO year-month-day string, so a plain string compare detects
        // a new calendar day.
        if (container.prefs.lastDailyRun() != today) {
            // runCatching swallows a failure, so the saved day stays unchanged and the tasks are
            // tried again the next time the screen is entered.
            runCatching { container.gym.runDailyTasks() }
                .onSuccess { container.prefs.setLastDailyRun(today) }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        GymLogo(name = gym.name, logoPath = gym.logoPath, size = 40.dp)
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(gym.name, fontWeight = FontWeight.Bold)
                            // The date is read from the clock on each recomposition and passed to
                            // Fmt.date as an ISO string.
                            Text(
                                Fmt.date(LocalDate.now().toString()),
                                style = MaterialTheme.typography.bodySmall,
                                color = GymColors.muted,
                            )
                        }
                    }
                },
            )
        }
    ) { padding ->
        PullToRefreshBox(
            // Only spin the indicator on a reload — the first load shows the placeholder below.
            isRefreshing = data.loading && data.value != null,
            onRefresh = data.reload,
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
        // Null until the first load succeeds; during a reload the previous value stays, so the
        // lists remain visible under the refresh indicator.
        val current = data.value
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = listPadding) {
            // ── Operational stats — a placeholder while the first load runs, or an error if
            //    it failed. ──
            item {
                // Either the first load is still running or it failed; error wins over loading so
                // a failed first load isn't shown as endless loading.
                if (current == null) {
                    if (data.error != null) {
                        EmptyState("Couldn't load today", data.error)
                    } else {
                        EmptyState("Loading…")
                    }
                    // Leaves only this item's lambda; the following items apply their own current
                    // != null checks.
                    return@item
                }
                val summary = current.summary
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Each tile gets weight 1f, so the two share the row width equally.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        StatTile("Checked in today", summary.checkInsToday.toString(),
                            modifier = Modifier.weight(1f), accent = GymColors.lime,
                            onClick = { nav.navigate("attendance") })
                        StatTile("Inside now", summary.insideNow.toString(),
                            modifier = Modifier.weight(1f), accent = GymColors.`in`,
                            onClick = { nav.navigate("attendance") })
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The only stat tile without an onClick, so it is not tappable.
                        StatTile("Expiring this week", summary.expiringWeek.toString(),
                            modifier = Modifier.weight(1f), accent = GymColors.warn)
                        StatTile("Inactive 2+ days", summary.inactive.toString(),
                            modifier = Modifier.weight(1f), accent = GymColors.muted,
                            onClick = { nav.navigate("win-back") })
                    }
                    // Hidden at zero; with inactive = 3 the button reads "Email 3 not coming" and
                    // opens the same win-back screen as the tile above.
                    if (summary.inactive > 0) {
                        OutlinedButton(
                            onClick = { nav.navigate("win-back") },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Icon(Icons.Default.Email, contentDescription = null)
                            Spacer(Modifier.width(8.dp))
                            Text("Email ${summary.inactive} not coming")
                        }
                    }
                    // Member slots in use against the plan's limit (hidden when effectively unlimited).
                    if (summary.memberLimit < 100000) {
                        Text(
                            "${summary.activeMembers} of ${summary.memberLimit} member slots used",
                            style = MaterialTheme.typography.bodySmall, color = GymColors.muted,
                        )
                    }
                }
            }

            // ── Attendance overview — hidden during the loading/error placeholders above. ──
            if (current != null) {
                item {
                    SectionHeader("Attendance")
                    GymAttendanceCalendar(
                        gym = gym,
                        onOpenMember = { nav.navigate("member/$it") },
                        modifier = Modifier.padding(horizontal = 12.dp),
                    )
                }
            }

            // Before the first load this is an empty list, so the section loop below adds no
            // items.
            val alerts = current?.alerts.orEmpty()
            // Requires a loaded value so the empty-list message doesn't appear while loading or
            // after an error.
            if (current != null && alerts.isEmpty()) {
                // No at-risk members — say so rather than leaving blank space under the stats.
                item {
                    Text(
                        "No at-risk members right now — nobody is expiring soon, just expired, " +
                            "or overdue for a visit. Expiring and lapsed members appear here " +
                            "with one-tap renew and win-back actions.",
                        style = MaterialTheme.typography.bodySmall,
                        color = GymColors.muted,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
            }

            // ── The action lists (only kinds that have entries) ──
            alertGroups@ for ((kind, title) in sectionTitles) {
                // Alerts whose kind is not a key of sectionTitles match no group and are never
                // listed.
                val group = alerts.filter { it.kind == kind }
                if (group.isEmpty()) continue@alertGroups
                // The "h-" prefix keeps header keys apart from row keys; LazyColumn needs every
                // key in the list to be unique.
                item(key = "h-$kind") {
                    // With three expiring alerts the header reads "Expiring soon · 3".
                    SectionHeader("$title · ${group.size}") {
                        if (kind == "inactive") {
                            TextButton(onClick = { nav.navigate("win-back") }) { Text("Win-back →") }
                        }
                        // Send the whole list to the WhatsApp queue at once.
                        if (group.size > 1) {
                            // Outbox fields are written before navigate is called, so the queue
                            // screen is reached with the whole group as targets and the template
                            // kind for that section.
                            TextButton(onClick = {
                                Outbox.targets = group.map { it.toTarget() }
                                Outbox.suggestedKind = templateKindFor(kind)
                                nav.navigate("whatsapp-queue")
                            }) { Text("Send all on WhatsApp") }
                        }
                    }
                }
                // The key combines kind and member id, so a member listed in two sections (for
                // example expiring and birthday) still gets distinct keys.
                items(group, key = { "${it.kind}-${it.memberId}" }) { a ->
                    AlertRow(
                        alert = a,
                        onOpen = { nav.navigate("member/${a.memberId}") },
                        onWhatsApp = {
                            Outbox.targets = listOf(a.toTarget())
                            Outbox.suggestedKind = templateKindFor(a.kind)
                            nav.navigate("whatsapp-queue")
                        },
                        onEmail = { emailing = a },
                        onRenew = { renewing = a },
                        onDismiss = DismissAlertAction(scope, data, container, a),
                    )
                }
            }
        }
        }
    }

    // ── Sheets & dialogs wired to the alert shortcuts ──
    renewing?.let { a ->
        RenewSheet(gym, a.memberId, a.name, { renewing = null }) { end, _ ->
            renewing = null
            // end is the new plan end date returned by the sheet, formatted for the toast; the
            // second callback value is ignored.
            Toast.makeText(context, "Renewed until ${Fmt.date(end)}", Toast.LENGTH_SHORT).show()
            // Reloading refetches all three parts, so a renewed member drops out of the expiring
            // or expired list if the new data no longer flags them.
            data.reload()
        }
    }
    // Only shown while emailing is set; clearing it through Cancel, dismiss or the send removes
    // the dialog.
    emailing?.let { a ->
        // Match the alert to its email template. Sends only on a deliberate confirm.
        val kind = templateKindFor(a.kind)
        // Remembered inside the let block, so it is forgotten when the dialog leaves composition
        // and starts false for the next alert.
        var sent by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { emailing = null },
            confirmButton = {
                TextButton(
                    enabled = a.email != null && !sent,
                    onClick = {
                        sent = true
                        // The template is fetched when Send is confirmed; the dialog closes once the
                        // send finishes. Until then sent keeps the button disabled.
                        scope.launch { SendEmailAction(context, container, kind, a, emailingState)() }
                    },
                ) { Text("Send") }
            },
            dismissButton = { TextButton(onClick = { emailing = null }) { Text("Cancel") } },
            title = { Text("Email ${a.name}?") },
            text = {
                Text(
                    if (a.email == null) "This member has no email address."
                    else "Sends your \"${kind.replace('_', ' ')}\" email template to ${a.email}.",
                )
            },
        )
    }
}

/**
 * Draws one alert as a tappable row: the subtitle text is chosen by alert kind, the whole row
 * opens the member, and icon buttons call the given callbacks, with Renew shown only for
 * plan-related kinds.
 */
@Composable
internal fun AlertRow(
    alert: Alert,
    onOpen: () -> Unit,
    onWhatsApp: () -> Unit,
    onEmail: () -> Unit,
    onRenew: () -> Unit,
    onDismiss: () -> Unit,
) {
    // For example, an "expired" alert with days 5 gives "Expired 5d ago", and a null days gives
    // "Expired 0d ago"; an unknown kind gets an empty subtitle.
    val subtitle = when (alert.kind) {
        "expiring" -> "${Fmt.daysLeft(alert.days)} · ${alert.planName ?: ""}"
        "expired" -> "Expired ${alert.days ?: 0}d ago"
        "inactive" -> "${alert.days}d since last visit" +
            if (alert.streak > 0) " · ${alert.streak}-day streak at risk" else ""
        "birthday" -> "Birthday today 🎂"
        "denied" -> "Scanned in with an expired plan"
        else -> ""
    }
    Surface(color = MaterialTheme.colorScheme.surface) {
        // The row's clickable handles taps on the avatar and text; each IconButton handles its own
        // taps, so pressing an icon doesn't also open the member.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen)
                .padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MemberAvatar(alert.name, alert.photoPath)
            Spacer(Modifier.width(12.dp))
            // Weight 1f lets the name column take whatever width the icon buttons leave.
            Column(modifier = Modifier.weight(1f)) {
                Text(alert.name, fontWeight = FontWeight.SemiBold)
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = GymColors.muted)
            }
            IconButton(onClick = onWhatsApp) {
                Icon(Icons.AutoMirrored.Filled.Chat, "WhatsApp", tint = GymColors.lime)
            }
            IconButton(onClick = onEmail) { Icon(Icons.Default.Email, "Email") }
            // Birthday and inactive rows get no Renew button, since renewal only applies to these
            // plan-related kinds.
            if (alert.kind in setOf("expiring", "expired", "denied")) {
                IconButton(onClick = onRenew) { Icon(Icons.Default.Autorenew, "Renew", tint = GymColors.lime) }
            }
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Dismiss", tint = GymColors.muted) }
        }
    }
}

/**
 * A linkedMapOf keeps insertion order, and the loop in TodayScreen follows it, so denied members
 * are shown first and expired ones last.
 */
private val sectionTitles = linkedMapOf(
    "denied" to "Turned away today",
    "expiring" to "Expiring soon",
    "birthday" to "Birthdays today",
    "inactive" to "Inactive",
    "expired" to "Expired (last 30 days)",
)

/** Runs the three loads concurrently and waits for all of them. */
private suspend fun <A, B, C> coroutineScopeAsync(
    a: suspend () -> A, b: suspend () -> B, c: suspend () -> C,
): Triple<A, B, C> = coroutineScope {
    // All three jobs start before any await, so they run concurrently and the total wait is about
    // the slowest load, not the sum.
    val ja = async { a() }
    val jb = async { b() }
    val jc = async { c() }
    // Inside coroutineScope, a failure in any job cancels the other two and the exception is
    // rethrown from this function.
    Triple(ja.await(), jb.await(), jc.await())
}
