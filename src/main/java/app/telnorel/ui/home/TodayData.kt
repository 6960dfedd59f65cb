/*
 * Groups one HomeSummary with Alert and Template lists into one value with data-class equality.
 */
package app.telnorel.ui.home

import app.telnorel.data.Alert
import app.telnorel.data.HomeSummary
import app.telnorel.data.Template

internal data class TodayData(val summary: HomeSummary, val alerts: List<Alert>, val whatsapp: List<Template>)
