/*
 * Draws one member row of a lazy list, where the row and its checkbox both add or remove the
 * member's id in a shared picked set held in a MutableState. Members without an email are dimmed
 * and cannot be toggled. The text lines under the name show the last visit and the plan end. When
 * the member's id is a key in data.recent, a line also shows when they were emailed.
 */
package app.telnorel.ui.messaging

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.telnorel.core.Fmt
import app.telnorel.data.MemberOverview
import app.telnorel.ui.components.MemberAvatar
import app.telnorel.ui.theme.GymColors

/**
 * Ignores the Boolean from the checkbox, so the checkbox flips membership through the same toggle
 * as a row click instead of setting it.
 */
internal fun checkedChange(toggle: () -> Unit): (Boolean) -> Unit = { _ ->
    toggle()
}

/** Ticks or unticks [m] in the picked set. */
internal fun toggleMember(m: MemberOverview, picked: MutableState<Set<String>>): () -> Unit = {
    picked.value = if (m.id in picked.value) picked.value - m.id else picked.value + m.id
}

internal class WinBackMemberItem(
    private val items: List<MemberOverview>,
    private val picked: MutableState<Set<String>>,
    private val data: WinBackData,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        @Composable
        fun memberRow(m: MemberOverview) {
            // Members without an email address are shown dimmed and cannot be picked.
            val hasEmail = m.email != null
            // Keyed on m, so the lambda is reused while the row shows the same member, and a new
            // one is made when it shows another; the lambda reads picked.value only when it runs,
            // so it never acts on an old set.
            val toggle = remember(m) { toggleMember(m, picked) }
            // Keyed on toggle, so it is rebuilt only when toggle changes.
            val onCheckedChange = remember(toggle) { checkedChange(toggle) }
            Row(
                Modifier.fillMaxWidth().alpha(if (hasEmail) 1f else 0.5f)
                    .clickable(enabled = hasEmail, onClick = toggle)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The ticked state comes from the shared set on each composition and is not kept
                // in the row.
                Checkbox(
                    checked = m.id in picked.value,
                    onCheckedChange = onCheckedChange,
                    enabled = hasEmail,
                )
                MemberAvatar(m.name, m.photoPath, 36.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(m.name, fontWeight = FontWeight.SemiBold)
                    val last = m.lastVisitDate
                    // For example, daysSinceVisit = 12 gives "Last visit <date> · 12d ago", or
                    // "Never checked in · 12d" when there is no last visit.
                    val visitInfo = if (last != null)
                        "Last visit ${Fmt.date(last)} · ${m.daysSinceVisit}d ago"
                    else "Never checked in · ${m.daysSinceVisit}d"
                    // Empty when there is no end date, so the line stops after the visit text.
                    val endInfo = m.endDate?.let { " · plan ends ${Fmt.date(it)}" }.orEmpty()
                    Text(
                        visitInfo + endInfo,
                        color = GymColors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The no-email notice comes first, so a member without an email never shows
                    // the emailed line, even when listed in recent.
                    if (!hasEmail) {
                        Text("No email · use WhatsApp",
                            color = GymColors.muted, style = MaterialTheme.typography.labelSmall)
                    } else if (m.id in data.recent) {
                        // getValue cannot throw here because the branch has already checked that
                        // the id is a key in recent.
                        Text("Emailed ${ago(data.recent.getValue(m.id))}",
                            color = GymColors.warn, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            HorizontalDivider()
        }
        memberRow(items[index])
    }
}
