package app.telnorel.ui.members

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import app.telnorel.data.DayHours
import app.telnorel.data.GymAccess
import app.telnorel.data.GymRepository
import app.telnorel.data.Membership
import app.telnorel.data.MemberOverview
import app.telnorel.data.Message
import kotlinx.coroutines.CoroutineScope

// PLACEHOLDERS so the tree compiles; replaced by the real screens (issue 8).
@Composable fun AddMemberScreen(gym: GymAccess, nav: NavHostController, id: String?) {}
@Composable fun MemberProfileScreen(gym: GymAccess, nav: NavHostController, id: String) {}
internal data class Profile(val overview: MemberOverview, val memberships: List<Membership>, val messages: List<Message>, val pass: String, val hours: Map<String, DayHours?>)
internal fun save(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>, editId: String,
    repo: GymRepository, nav: NavHostController, context: Context,
    name: MutableState<String>, phone: MutableState<String>, email: MutableState<String>, gender: MutableState<String>,
    dob: MutableState<String>, notes: MutableState<String>, weight: MutableState<String>, photo: MutableState<ByteArray?>,
    planId: MutableState<String>, start: MutableState<String>, amount: MutableState<String>,
): Unit = TODO()
