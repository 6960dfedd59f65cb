/*
 * Groups a day count, member overviews, templates and a string map together.
 */
package app.telnorel.ui.messaging

import app.telnorel.data.MemberOverview
import app.telnorel.data.Template

internal class WinBackData(
    val days: Int,
    val members: List<MemberOverview>,
    val templates: List<Template>,
    val recent: Map<String, String>
)
