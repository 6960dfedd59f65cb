package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Rows and inputs of GymRepository's roster, trainer and payment calls.

@Serializable
data class Member(
    val id: String,
    val code: String,
    val name: String,
    val phone: String? = null,
    @SerialName("trainer_id") val trainerId: String? = null,
    @SerialName("plan_id") val planId: String? = null,
)

@Serializable
data class CurrentMember(
    val id: String,
    val code: String,
    @SerialName("active_member_id") val activeMemberId: String? = null,
)

@Serializable
data class Trainer(
    val id: String? = null,
    val name: String,
    val phone: String,
    val email: String? = null,
    val designation: String = "",
)

@Serializable
data class Program(
    val id: String,
    val name: String,
    val icon: String = "★",
    @SerialName("is_preset") val isPreset: Boolean = false,
)

@Serializable
data class PaymentDto(
    val id: String,
    @SerialName("member_id") val memberId: String? = null,
    val amount: Double = 0.0,
    @SerialName("paid_on") val paidOn: String? = null,
)

/** The first sale of a new member: plan, batch slots and receipt. */
data class AddMemberPurchase(
    val planId: String,
    val batchSlots: List<String>,
    val receiptNo: String,
    val base: Double,
    val discount: Double,
    val gst: Double,
    val method: String,
    val paidOn: String,
    val refNo: String?,
    val customTo: String?,
)

/** A new member's details and seed payment. */
data class AddMemberPayment(
    val planId: String,
    val receiptNo: String,
    val amount: Double,
    val gstAmount: Double,
    val method: String,
    val paidOn: String,
    val refNo: String?,
    val gender: String? = null,
    val dob: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val phone2: String? = null,
    val email: String? = null,
    val goal: String? = null,
    val address: String? = null,
    val purpose: String? = null,
    val expectedRecords: List<ExpectedRecord> = emptyList(),
)

data class ExpectedRecord(val kind: String, val amount: Double? = null, val text: String? = null)

/** The sale recorded with a renewal. */
data class ReceiptPrompt(
    val base: Double,
    val discount: Double,
    val gst: Double,
    val method: String,
    val paidOn: String,
    val refNo: String?,
)

/** The equipment fee settled with a renewal. */
data class FeePrompt(val paid: Double)

object PhoneUtil {
    /** The number in E.164 form; a bare 10-digit number is taken as Indian. Throws when it is no phone number. */
    fun validated(phone: String): String {
        val digits = phone.filter { it.isDigit() }
        return when {
            phone.trim().startsWith("+") && digits.length in 8..15 -> "+$digits"
            digits.length == 10 -> "+91$digits"
            else -> throw IllegalArgumentException("Not a phone number: $phone")
        }
    }
}

/** The designation a name is tagged with, e.g. "TBT" for "TBT Ravi"; null when it has none. */
fun designation(name: String): String? =
    name.trim().substringBefore(' ').takeIf { it.length in 2..4 && it.all { c -> c.isUpperCase() } }

/** Training purposes: canonical code to the label a person picks. */
val purposes = listOf(
    "weight_loss" to "Weight loss",
    "muscle_gain" to "Muscle gain",
    "fitness" to "General fitness",
    "rehab" to "Rehabilitation",
)
