/*
 * Records a member's signed consent to face check-in. Success reloads the member's data so the
 * screen shows the new consent, and failure shows the error as a long toast.
 */
package app.telnorel.ui.members

import android.content.Context
import android.widget.Toast

import app.telnorel.data.GymRepository
import app.telnorel.data.MemberOverview
import app.telnorel.data.friendly
import app.telnorel.ui.components.Loadable

internal suspend fun submitFaceConsent(
    repository: GymRepository,
    memberId: String,
    signed: String,
    member: Loadable<MemberOverview>,
    context: Context,
) {
    runCatching { repository.recordFaceConsent(memberId, true, signed) }
        .onSuccess { member.reload() }
        .onFailure { Toast.makeText(context, friendly(it), Toast.LENGTH_LONG).show() }
}
