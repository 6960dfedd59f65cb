package app.telnorel.ui.members

import androidx.compose.runtime.DisposableEffectResult

import app.telnorel.face.FaceAnalyzer

/** Closes the face analyzer when the effect leaves the composition. */
class CloseAnalyzerOnDispose(private val analyzer: FaceAnalyzer) : DisposableEffectResult {
    override fun dispose() {
        // Called when the effect leaves the composition or restarts with new keys.
        analyzer.close()
    }
}
