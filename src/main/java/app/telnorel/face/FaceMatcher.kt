/*
 * Identifies a face embedding against gallery rows for one model version. Rows are grouped by
 * member, with their vectors normalized once, and each member scores its best cosine similarity.
 * Only a clear winner is returned.
 */
package app.telnorel.face

import android.util.Log
import app.telnorel.data.FaceGalleryRow

class FaceMatcher(rows: List<FaceGalleryRow>, private val modelVersion: String) {
    companion object {
        const val THRESHOLD = 0.62f
        const val MARGIN = 0.08f
    }

    /**
     * Rows from other model versions are dropped, and each member's name comes from its first row.
     */
    private val gallery = rows.filter { it.modelVersion == modelVersion }.groupBy { it.memberId }.mapValues { (_, values) ->
        values.first().name to values.map { l2Normalize(it.vector.toFloatArray()) }
    }

    val size: Int get() = gallery.size

    fun match(embedding: FloatArray, threshold: Float = THRESHOLD, margin: Float = MARGIN): FaceMatch? {
        val ranked = gallery.map { (memberId, value) ->
            val (name, vectors) = value
            // Lists from groupBy are never empty, so maxOf always has at least one vector.
            val score = vectors.maxOf { vector -> cosine(vector, embedding) }
            FaceMatch(memberId, name, score)
        }.sortedByDescending { it.score }
        val best = ranked.firstOrNull() ?: return null
        // With a single member the runner-up counts as -1, so a best score of 0.70 clears the
        // margin by 1.70.
        val second = ranked.getOrNull(1)?.score ?: -1f
        Log.d("FaceMatch", "best=${best.name} %.3f second=%.3f threshold=$threshold margin=$margin gallery=${gallery.size}".format(best.score, second))
        // Accept only a clear winner: above the threshold and ahead of the runner-up by the margin
        return if (best.score >= threshold && best.score - second >= margin) best else null
    }
}
