package app.telnorel.face

import com.google.mlkit.vision.face.Face
import kotlin.math.max
import kotlin.math.min

class LivenessTracker {
    companion object {
        const val WINDOW_MS = 4000L
    }

    private var startedAt = 0L
    private var sawOpen = false
    private var sawClosed = false
    private var minYaw = Float.MAX_VALUE
    private var maxYaw = -Float.MAX_VALUE
    var live = false
        private set

    fun reset() {
        startedAt = 0L
        sawOpen = false
        sawClosed = false
        minYaw = Float.MAX_VALUE
        maxYaw = -Float.MAX_VALUE
        live = false
    }

    // Live after an open-closed-open blink or a head turn wider than 18 degrees within the window
    fun update(face: Face, now: Long = System.currentTimeMillis()) {
        // A zero start or an expired 4000 ms window clears all evidence, so the blink or turn must
        // finish within one window.
        if (startedAt == 0L || now - startedAt > WINDOW_MS) {
            reset()
            startedAt = now
        }
        // Frames without eye probabilities skip yaw tracking too.
        val left = face.leftEyeOpenProbability ?: return
        val right = face.rightEyeOpenProbability ?: return
        val eyes = (left + right) / 2f
        if (eyes > 0.75f) {
            if (sawClosed) {
                live = true
            }
            sawOpen = true
        } else if (eyes < 0.25f && sawOpen) {
            sawClosed = true
        }
        // The range starts at the first frame's yaw, so turning from 10 to -9 degrees spans 19 and
        // counts, and a face held still at any yaw spans 0.
        minYaw = min(minYaw, face.headEulerAngleY)
        maxYaw = max(maxYaw, face.headEulerAngleY)
        if (maxYaw - minYaw > 18f) {
            live = true
        }
    }
}
