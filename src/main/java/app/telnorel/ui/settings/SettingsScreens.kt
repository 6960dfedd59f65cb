package app.telnorel.ui.settings

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import app.telnorel.data.GymAccess

// PLACEHOLDERS so the tree compiles; replaced by the real screens (issue 10).
internal val weekdays = listOf("mon" to "Monday", "tue" to "Tuesday", "wed" to "Wednesday", "thu" to "Thursday", "fri" to "Friday", "sat" to "Saturday", "sun" to "Sunday")
@Composable fun MoreScreen(gym: GymAccess, isSuperAdmin: Boolean, nav: NavHostController) {}
@Composable fun GymSettingsScreen(nav: NavHostController) {}
@Composable fun PlansScreen(gym: GymAccess, nav: NavHostController) {}
@Composable fun ScoreRulesScreen(nav: NavHostController) {}
