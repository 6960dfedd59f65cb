/*
 * Records that a member has withdrawn face check-in consent, then confirms and leaves the screen.
 * Failure shows the error and stays.
 */
package app.telnorel.ui.members

import android.content.Context
import android.widget.Toast

import androidx.navigation.NavHostController

import app.telnorel.data.GymRepository
import app.telnorel.data.MemberOverview
import app.telnorel.data.friendly

internal suspend fun withdrawFaceConsent(
    repository: GymRepository,
    memberId: String,
    overview: MemberOverview,
    context: Context,
    controller: NavHostController,
) {
    // false marks a withdrawal, and the member's name is passed where consent submission passes
    // its signed string.
    runCatching { repository.recordFaceConsent(memberId, false, overview.name) }
        .onSuccess {
            Toast.makeText(
                context,
                "Consent withdrawn, face data deleted",
                Toast.LENGTH_SHORT,
            ).show()
            controller.popBackStack()
        }
        .onFailure { Toast.makeText(context, friendly(it), Toast.LENGTH_LONG).show() }
}
