package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Строка галереи лиц: участник, его имя и код, вектор эмбеддинга
 * и версия модели, которой этот вектор получен.
 */
@Serializable
data class FaceGalleryRow(
    @SerialName("member_id") val memberId: String,
    val name: String,
    val code: String,
    val vector: List<Float>,
    @SerialName("model_version") val modelVersion: String,
)
