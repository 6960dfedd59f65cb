package app.telnorel.face

import android.graphics.Bitmap

/**
 * Ready only when every gate passes. Tracking carries the hint for the first gate that failed.
 */
sealed interface FaceFrame {
    /** Good frame: aligned face crop ready to embed. */
    data class Ready(val crop: Bitmap) : FaceFrame
    /** A single face that fails a quality gate — with a user hint. */
    data class Tracking(val hint: String) : FaceFrame
    /**
     * Also returned when the frame has no image or the crop is too small.
     */
    data object NoFace : FaceFrame
    data object MultipleFaces : FaceFrame
}
