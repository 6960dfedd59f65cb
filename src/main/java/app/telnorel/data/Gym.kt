package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ================== Core data model ==================
@Serializable
data class Gym(
    val id: String, val slug: String, val name: String,
    val address: String? = null,
    @SerialName("map_url") val mapUrl: String? = null,
    val phone: String? = null,
    val email: String? = null,
    @SerialName("logo_path") val logoPath: String? = null,
    @SerialName("brand_colors") val brandColors: BrandColors = BrandColors(),
    val timezone: String = "Asia/Kolkata",
    val currency: String = "INR",
    val hours: Map<String, DayHours?> = emptyMap(),
    @SerialName("house_rules") val houseRules: String? = null,
    @SerialName("member_limit") val memberLimit: Int = 100000,
    val status: String = "trial",
    @SerialName("checkin_mode") val checkinMode: String = "qr",
    @SerialName("inactive_days") val inactiveDays: Int = 2,
    @SerialName("auto_inactivity_email") val autoInactivityEmail: Boolean = false,
    @SerialName("tv_display_key") val tvDisplayKey: String = "",
    @SerialName("tv_code") val tvCode: String = "",
    val city: String = "",
    @SerialName("classes_url") val classesUrl: String = "",
    @SerialName("contact_email") val contactEmail: String = "",
    @SerialName("contact_phone") val contactPhone: String = "",
    val website: String = "",
)
