/*
 * Holds one user's access record for a gym, decoded from snake_case JSON, with derived role and
 * check-in flags.
 */
package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GymAccess(
    @SerialName("gym_id") val gymId: String,
    val role: String,
    @SerialName("must_reset_password") val mustResetPassword: Boolean = false,
    @SerialName("temp_password_expired") val tempPasswordExpired: Boolean = false,
    val name: String,
    val slug: String,
    val status: String,
    @SerialName("logo_path") val logoPath: String? = null,
    @SerialName("brand_colors") val brandColors: BrandColors = BrandColors(),
    val timezone: String = "Asia/Kolkata",
    val currency: String = "INR",
    @SerialName("checkin_mode") val checkinMode: String = "qr",
    @SerialName("member_limit") val memberLimit: Int = 100000,
) {
    /**
     * Roles are matched as exact strings, so any other role value makes both checks false.
     */
    val isOwner get() = role == "owner"
    val isScanner get() = role == "scanner"
    /**
     * "qr" enables only QR and "face" enables only face; any other mode enables both.
     */
    val faceEnabled get() = checkinMode != "qr"
    val qrEnabled get() = checkinMode != "face"
}
