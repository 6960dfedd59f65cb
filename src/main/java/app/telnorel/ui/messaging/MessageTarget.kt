package app.telnorel.ui.messaging

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.telnorel.core.Fmt
import app.telnorel.data.Alert
import app.telnorel.data.MemberOverview

/** A member a message goes to, with the details a template can name. */
data class MessageTarget(
    val memberId: String,
    val name: String,
    val phone: String?,
    val email: String?,
    val endDate: String? = null,
    val daysLeft: Int? = null,
    val streak: Int = 0,
)

fun Alert.toTarget() = MessageTarget(memberId, name, phone, email, endDate, days.takeIf { kind == "expiring" }, streak)

fun MemberOverview.toTarget() = MessageTarget(id, name, phone, email, endDate, daysLeft, streak)

/** The template kind that suits an alert kind. */
fun templateKindFor(alertKind: String): String = when (alertKind) {
    "expiring" -> "renewal"
    "expired", "denied" -> "expired"
    "inactive" -> "we_miss_you"
    else -> alertKind
}

/** [text] with the variables {name} {gym} {end_date} {days_left} {streak} filled in for [target]; ones it has no value for are left out. */
fun fillTemplate(text: String, target: MessageTarget, gymName: String): String = text
    .replace("{name}", target.name)
    .replace("{gym}", gymName)
    .replace("{end_date}", target.endDate?.let { Fmt.date(it) }.orEmpty())
    .replace("{days_left}", target.daysLeft?.toString().orEmpty())
    .replace("{streak}", target.streak.toString())
    .replace("{amount}", "")
    .replace("{renew_link}", "")

/** Opens a WhatsApp chat with [phone] (a bare 10-digit number is Indian) holding [text]; false when that can't be done. */
fun openWhatsApp(context: Context, phone: String?, text: String): Boolean {
    val digits = phone?.filter { it.isDigit() }.orEmpty()
    if (digits.length < 8) return false
    val number = if (digits.length == 10) "91$digits" else digits
    val chat = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$number?text=${Uri.encode(text)}"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try {
        context.startActivity(chat)
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}
