package app.telnorel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A face gallery row: the member, their name and code, the embedding vector
 * and the version of the model that produced it.
 */
@Serializable
data class FaceGalleryRow(
    @SerialName("member_id") val memberId: String,
    val name: String,
    val code: String,
    val vector: List<Float>,
    @SerialName("model_version") val modelVersion: String,
)
