package app.telnorel.core

import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale

/** How dates, times, durations and money read on screen. */
object Fmt {
    private val dateFormat = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)
    private val shortDateFormat = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)
    private val timeFormat = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)

    /** A backend date ("2026-03-09", or a timestamp) as "9 Mar 2026"; text it can't read stays as it is. */
    fun date(iso: String): String =
        runCatching { LocalDate.parse(iso.take(10)).format(dateFormat) }.getOrDefault(iso)

    fun shortDate(date: LocalDate): String = date.format(shortDateFormat)

    fun time(instant: Instant, zone: ZoneId): String = instant.atZone(zone).format(timeFormat).lowercase()

    fun duration(d: Duration): String {
        val minutes = d.toMinutes().coerceAtLeast(0)
        return if (minutes < 60) "${minutes}m" else "${minutes / 60}h ${minutes % 60}m"
    }

    fun daysLeft(days: Int?): String = when {
        days == null -> "No plan"
        days < 0 -> "Expired ${-days}d ago"
        days == 0 -> "Last day"
        days == 1 -> "1 day left"
        else -> "$days days left"
    }

    // With no last visit date, daysSince counts from joining: that member has never come.
    fun lastVisit(daysSince: Int?, lastDate: String?): String = when (daysSince.takeIf { lastDate != null }) {
        null -> lastDate?.let { date(it) } ?: "Never"
        0 -> "Today"
        1 -> "Yesterday"
        else -> "$daysSince days ago"
    }

    fun money(amount: Double, currency: String): String {
        val format = NumberFormat.getCurrencyInstance(Locale("en", "IN"))
        runCatching { format.currency = Currency.getInstance(currency) }
        format.maximumFractionDigits = if (amount % 1.0 == 0.0) 0 else 2
        return format.format(amount)
    }
}

/** A backend timestamp ("2026-03-09T10:15:00Z", "…+05:30", "2026-03-09 10:15:00+00") as an instant. */
fun parseInstant(iso: String): Instant {
    val s = iso.trim().replace(' ', 'T')
    return OffsetDateTime.parse(if (Regex("[+-]\\d\\d$").containsMatchIn(s)) "$s:00" else s).toInstant()
}
