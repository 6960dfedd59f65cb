/*
 * Saves the captured face vectors along with the embedder's model version. Success shows a
 * confirmation naming the member and leaves the screen, while failure shows the error message and
 * stays.
 */
package app.telnorel.ui.members

import android.content.Context
import android.widget.Toast

import androidx.navigation.NavHostController

import app.telnorel.data.GymRepository
import app.telnorel.data.MemberOverview
import app.telnorel.data.friendly
import app.telnorel.face.FaceEmbedder

internal suspend fun saveFaceVectors(
    repository: GymRepository,
    memberId: String,
    vectors: List<FloatArray>,
    embedder: FaceEmbedder,
    context: Context,
    overview: MemberOverview,
    controller: NavHostController,
) {
    runCatching {
        repository.saveFaceEmbeddings(memberId, vectors, embedder.modelVersion)
    }.onSuccess {
        Toast.makeText(
            context,
            "Face check-in ready for ${overview.name}",
            Toast.LENGTH_SHORT,
        ).show()
        // The screen is left only after the save succeeds, so a failed save keeps the user here.
        controller.popBackStack()
    }.onFailure {
        Toast.makeText(context, friendly(it), Toast.LENGTH_LONG).show()
    }
}
