package app.telnorel.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import app.telnorel.data.AttendanceMember
import java.time.ZoneId

/** One row per attending member; tapping a row opens that member. */
internal fun LazyListScope.dayRowItems(
    items: List<AttendanceMember>,
    zone: ZoneId,
    onOpenMember: (String) -> Unit
) {
    // An empty list adds no rows; each tap passes that row's own member id.
    items(items) { m ->
        DayRow(m, zone) { onOpenMember(m.memberId) }
    }
}
