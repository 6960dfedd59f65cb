package app.telnorel.ui.members

import androidx.camera.core.ImageProxy
import androidx.compose.runtime.snapshots.SnapshotStateList

import app.telnorel.face.FaceAnalyzer
import app.telnorel.face.FaceEmbedder
import app.telnorel.face.FaceFrame

import java.util.concurrent.Executor

/**
 * Process one camera frame during capture: at most every 800 ms the detected
 * face is embedded and added to the candidates, then the best matching set is
 * picked and samples, quality and hint are updated on the main executor.
 */
@Suppress("LongParameterList")
internal suspend fun captureFrame(
    analyzer: FaceAnalyzer,
    proxy: ImageProxy,
    embedder: FaceEmbedder,
    main: Executor,
    lastAt: androidx.compose.runtime.MutableState<Long>,
    candidates: SnapshotStateList<FloatArray>,
    samples: androidx.compose.runtime.MutableState<List<FloatArray>?>,
    quality: androidx.compose.runtime.MutableState<Float>,
    hint: androidx.compose.runtime.MutableState<String?>,
) {
    when (val frame = analyzer.analyze(proxy)) {
        is FaceFrame.Ready -> {
            val now = System.currentTimeMillis()
            // Throttles embedding to at most one per 800 ms, and exactly 800 ms is still skipped:
            // with lastAt 1000, a frame at 1800 returns and one at 1801 proceeds.
            if (now - lastAt.value <= 800) return
            // Embedding runs on the calling coroutine; only the state updates below go through the
            // main executor.
            val vec = embedder.embed(frame.crop)
            main.execute {
                // Checked again where the count is current: frames queued before a trio or the
                // tenth candidate add nothing.
                if (samples.value.orEmpty().size >= SAMPLES || candidates.size >= MAX_TRIES) return@execute
                lastAt.value = now
                candidates += vec
                val best = bestSet(candidates)
                when {
                    // A set scoring 0.75 or more is accepted at any candidate count; the 0.66 bar
                    // applies only once 10 candidates exist.
                    best != null && best.second >= CONSISTENT -> {
                        samples.value = best.first
                        quality.value = best.second
                        hint.value = "Done — great samples"
                    }
                    candidates.size >= MAX_TRIES && best != null && best.second >= ACCEPTABLE -> {
                        samples.value = best.first
                        quality.value = best.second
                        hint.value = "Done"
                    }
                    // Ten or more candidates with no good set leave samples and quality unchanged
                    // and only ask the user to restart.
                    candidates.size >= MAX_TRIES -> {
                        hint.value = "Samples don't match well. Face a light, remove glasses/cap, then Start over."
                    }
                    // Under 3 candidates with no accepted set only encourages the user.
                    candidates.size < SAMPLES ->
                        hint.value = "Good — keep looking at the screen"
                    else -> {
                        hint.value = "Hold still — taking a clearer sample"
                    }
                }
            }
        }
        is FaceFrame.Tracking -> main.execute { hint.value = frame.hint }
        FaceFrame.MultipleFaces -> main.execute { hint.value = "Only one face in view" }
        FaceFrame.NoFace -> main.execute { hint.value = "Move closer to the camera" }
    }
}
