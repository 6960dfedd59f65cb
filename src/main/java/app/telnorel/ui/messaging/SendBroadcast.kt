/*
 * Sends a broadcast built from the current form state and shows the outcome in a toast. It then
 * clears the busy flag and pops the screen, on success and failure alike.
 */
package app.telnorel.ui.messaging

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import app.telnorel.data.GymRepository
import app.telnorel.data.friendly

// Sends the broadcast, reports the outcome and leaves the screen.
internal suspend fun sendBroadcast(
    context: Context, nav: NavHostController, repo: GymRepository,
    segment: MutableState<String>, subject: MutableState<String>, body: MutableState<String>,
    tv: MutableState<Boolean>, busy: MutableState<Boolean>
) {
    val result = runCatching {
        repo.sendEmail("broadcast", segment = segment.value,
            subject = subject.value, body = body.value, tvBanner = tv.value)
    }
    // For example, 12 sent and 2 failed gives "Sent to 12 · 2 failed". Any exception becomes its
    // friendly text.
    val msg = result.map { "Sent to ${it.sent}" + if (it.failed > 0) " · ${it.failed} failed" else "" }
        .getOrElse { it.friendly() }
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    busy.value = false
    nav.popBackStack()
}
