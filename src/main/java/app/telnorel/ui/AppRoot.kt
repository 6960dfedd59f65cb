/*
 * Picks what the app shows from the session's state flow: a spinner, login, message screens,
 * password reset, an admin-only graph, a scanner kiosk, or the owner's tabbed navigation. AppRoot
 * collects session.state and branches on each AppState, and Ready splits three ways on whether a
 * gym is present and whether it is a scanner. OwnerNav builds one NavHost whose four tab routes
 * also decide when the bottom bar shows, and tab switches go through navigateTab so each tab's
 * stack is saved and restored. Brand colours are applied as a side effect keyed on the ready gym's
 * primary colour.
 */
package app.telnorel.ui

import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Today
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import app.telnorel.getContainer
import app.telnorel.data.AppState
import app.telnorel.data.GymAccess
import app.telnorel.kiosk.KioskActivity
import app.telnorel.ui.admin.AdminGymsScreen
import app.telnorel.ui.admin.CreateGymScreen
import app.telnorel.ui.auth.LoginScreen
import app.telnorel.ui.auth.MessageScreen
import app.telnorel.ui.auth.ResetPasswordScreen
import app.telnorel.ui.home.AttendanceScreen
import app.telnorel.ui.home.TodayScreen
import app.telnorel.ui.members.AddMemberScreen
import app.telnorel.ui.members.FaceEnrollScreen
import app.telnorel.ui.members.MemberProfileScreen
import app.telnorel.ui.members.MembersScreen
import app.telnorel.ui.messaging.BroadcastScreen
import app.telnorel.ui.messaging.EmailComposeScreen
import app.telnorel.ui.messaging.TemplatesScreen
import app.telnorel.ui.messaging.WhatsAppQueueScreen
import app.telnorel.ui.messaging.WinBackScreen
import app.telnorel.ui.scanner.ScannerOnlyScreen
import app.telnorel.ui.scanner.ScannerTab
import app.telnorel.ui.settings.GymSettingsScreen
import app.telnorel.ui.settings.MoreScreen
import app.telnorel.ui.settings.PlansScreen
import app.telnorel.ui.settings.ScoreRulesScreen
import app.telnorel.ui.settings.TvSettingsScreen
import app.telnorel.ui.theme.GymColors
import kotlinx.coroutines.launch

/**
 * route must equal a composable route in OwnerNav's NavHost, because showBar and the selected flag
 * compare it to the current route by plain string equality.
 */
private data class Tab(val route: String, val label: String, val icon: ImageVector)

/**
 * List order sets the bar's item order; the start destination "today" is set separately in NavHost
 * and does not come from this list.
 */
private val tabs = listOf(
    Tab("today", "Today", Icons.Default.Today),
    Tab("members", "Members", Icons.Default.Groups),
    Tab("scanner", "Scanner", Icons.Default.QrCodeScanner),
    Tab("more", "More", Icons.Default.Menu),
)

@Composable
fun AppRoot(openTab: String?) {
    val context = LocalContext.current
    val session = context.getContainer().session
    /**
     * Each new state emission recomposes AppRoot; the when below binds it to s so the Offline,
     * NoAccess and Ready branches can smart-cast.
     */
    val state by session.state.collectAsState()
    val scope = rememberCoroutineScope()

    // Re-apply the brand colours whenever the ready gym's primary colour changes.
    val brand = (state as? AppState.Ready)?.gym?.brandColors?.primary
    /**
     * brand is null when the state is not Ready or has no gym, and a change to null also reruns
     * the effect, so applyBrand is then called with null.
     */
    LaunchedEffect(brand) { GymColors.applyBrand(brand) }

    when (val s = state) {
        AppState.Loading -> Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator() }

        AppState.SignedOut -> LoginScreen()

        is AppState.Offline -> MessageScreen(
            title = "You're offline",
            body = s.message,
            primary = "Retry",
            onPrimary = { scope.launch { runCatching { context.getContainer().session.refresh() } } },
        )

        is AppState.NeedsPasswordReset -> ResetPasswordScreen(firstLogin = true)

        is AppState.TempPasswordExpired -> MessageScreen(
            title = "Temporary password expired",
            body = "For security, first-time passwords last 72 hours. " +
                "Ask your TelnoRel contact to send a new one.",
        )

        is AppState.NoAccess -> MessageScreen(
            title = "No gym access",
            body = when {
                // One gym with status exactly "suspended" is enough for the paused text, e.g. gyms
                // [active, suspended]; an empty list or no suspended gym gives the not-linked
                // text.
                s.context.gyms.any { it.status == "suspended" }
                -> "This gym's account is paused. Contact support to reactivate."
                else -> "This login isn't linked to a gym yet."
            },
        )

        is AppState.Ready -> if (s.gym == null) AdminOnlyNav()
        else if (s.gym.isScanner) {
            // Scanner account: open the kiosk activity.
            LaunchedEffect(s.gym.gymId) {
                // The effect is keyed on gymId, so the kiosk activity starts once per gym while
                // this branch stays composed; leaving and re-entering the branch starts it again,
                // and ScannerOnlyScreen is still composed behind it.
                context.startActivity(Intent(context, KioskActivity::class.java))
            }
            ScannerOnlyScreen(s.gym)
        } else OwnerNav(s.gym, s.context.isSuperAdmin, openTab)
    }
}

@Composable
private fun OwnerNav(gym: GymAccess, isSuperAdmin: Boolean, openTab: String?) {
    // The controller is remembered only while OwnerNav is composed, so leaving the Ready owner
    // branch discards the whole back stack.
    val nav = rememberNavController()
    val backStack by nav.currentBackStackEntryAsState()
    val currentRoute = backStack?.destination?.route
    // The bar shows only on the four tab routes; on a route such as "member/{id}" it hides and the
    // NavHost bottom padding drops to 0.dp.
    val showBar = tabs.any { it.route == currentRoute }

    LaunchedEffect(openTab) {
        // Only "alerts" has an effect, mapping to the Today tab; null or any other value does
        // nothing. The effect runs on first composition and again whenever openTab changes.
        if (openTab == "alerts") nav.navigateTab("today")
    }

    Scaffold(
        bottomBar = {
            if (showBar) NavigationBar(containerColor = GymColors.surface) {
                tabs.forEach { tab ->
                    NavigationBarItem(
                        selected = currentRoute == tab.route,
                        onClick = { nav.navigateTab(tab.route) },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = GymColors.lime,
                            indicatorColor = GymColors.surfaceHigh,
                        ),
                    )
                }
            }
        },
    ) { inner: PaddingValues ->
        NavHost(nav, startDestination = "today", modifier = Modifier.padding(bottom = if (showBar) inner.calculateBottomPadding() else 0.dp)) {
            composable("today") { TodayScreen(gym, nav) }
            composable("members") { MembersScreen(gym, nav) }
            composable("scanner") { ScannerTab(gym, nav) }
            composable("more") { MoreScreen(gym, isSuperAdmin, nav) }
            // Member routes: add, edit, profile, face enrolment.
            composable("member/new") { AddMemberScreen(gym, nav, null) }
            // Edit passes a nullable id to AddMemberScreen, while the profile and face routes
            // below assert non-null with !!, so they throw if the id argument is absent.
            composable("member/{id}/edit") { AddMemberScreen(gym, nav, it.arguments!!.getString("id")) }
            composable("member/{id}") { MemberProfileScreen(gym, nav, it.arguments!!.getString("id")!!) }
            composable("member/{id}/face") { FaceEnrollScreen(nav, it.arguments!!.getString("id")!!) }
            composable("attendance") { AttendanceScreen(gym, nav) }
            // Messaging
            composable("templates") { TemplatesScreen(nav) }
            composable("whatsapp-queue") { WhatsAppQueueScreen(gym, nav) }
            composable("email-compose") { EmailComposeScreen(gym, nav) }
            composable("win-back") { WinBackScreen(gym, nav) }
            composable("broadcast") { BroadcastScreen(nav) }
            composable("settings/gym") { GymSettingsScreen(nav) }
            composable("settings/plans") { PlansScreen(gym, nav) }
            composable("settings/scoring") { ScoreRulesScreen(nav) }
            composable("settings/tv") { TvSettingsScreen(nav) }
            // Inside the owner graph AdminGymsScreen uses its default standalone value, unlike the
            // admin-only graph below.
            composable("admin") { AdminGymsScreen(nav) }
            composable("admin/new") { CreateGymScreen(nav) }
        }
    }
}

/** Navigation for a signed-in user with no owner gym: admin screens only. */
@Composable
private fun AdminOnlyNav() {
    val nav = rememberNavController()
    // This graph has just the two admin routes, so no owner tab or member route can be reached
    // from it.
    NavHost(nav, startDestination = "admin") {
        // Unlike the owner graph's "admin" route, this one is standalone: no Back, and a Sign out.
        composable("admin") { AdminGymsScreen(nav, standalone = true) }
        composable("admin/new") { CreateGymScreen(nav) }
    }
}

/** Navigates to a tab as single top, saving and restoring tab state. */
fun NavHostController.navigateTab(route: String) {
    navigate(route) {
        // Pops back to the graph's start destination ("today" in OwnerNav), saving the popped
        // entries' state under the tab being left instead of stacking tabs on top of each other.
        popUpTo(graph.findStartDestination().id) { saveState = true }
        // Reselecting the current tab does not push a second copy of it.
        launchSingleTop = true
        // Brings back any state saved earlier for this route, so returning to a tab shows its
        // earlier stack and screen state rather than a fresh one.
        restoreState = true
    }
}
