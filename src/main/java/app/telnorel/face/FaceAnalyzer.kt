/*
 * Runs ML Kit face detection on each camera frame and turns the result into a FaceFrame verdict. A
 * frame with no face resets the liveness tracker and the stored face centre. A single face is
 * passed to the tracker and then checked for size, placement, liveness, pose, open eyes and
 * stillness, and each failed check returns a Tracking hint. Stillness is measured against the
 * previous frame's centre, so frames must be analyzed in order. A frame that passes every check is
 * cropped upright and levelled by the companion helpers.
 */
package app.telnorel.face

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import kotlinx.coroutines.tasks.await
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Per-frame quality gate: single face, large enough, inside the frame,
 * roughly frontal, eyes open, held still, and — when [requireLiveness] —
 * confirmed live by the [LivenessTracker]. Only then is the face crop
 * handed to the embedder.
 */
class FaceAnalyzer(private val requireLiveness: Boolean = true) {

    /**
     * The fast mode skips faces narrower than 20% of the image. Classification mode is what fills
     * in the eye-open probabilities read below.
     */
    private val detector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .setMinFaceSize(0.2f)
            .build()
    )

    val liveness = LivenessTracker()
    /**
     * A value of -1 marks that there is no previous centre. Real centres are normalized to 0..1,
     * so they are never negative.
     */
    private var lastCenterX = -1f
    private var lastCenterY = -1f

    suspend fun analyze(image: ImageProxy): FaceFrame {
        val media = image.image ?: return FaceFrame.NoFace
        val input = InputImage.fromMediaImage(media, image.imageInfo.rotationDegrees)
        val faces = detector.process(input).await()

        // Only lastCenterX needs resetting, because the stillness check looks only at whether it
        // is non-negative.
        if (faces.isEmpty()) {
            liveness.reset()
            lastCenterX = -1f
            return FaceFrame.NoFace
        }
        if (faces.size > 1) return FaceFrame.MultipleFaces
        val face = faces.first()

        // The tracker is updated on every single-face frame, including frames that later fail a
        // check.
        liveness.update(face)

        val rot = image.imageInfo.rotationDegrees
        // At 90 or 270 degrees the buffer is sideways, so width and height swap to match the
        // upright image the detector reports boxes in.
        val w = if (rot % 180 != 0) image.height else image.width
        val h = if (rot % 180 != 0) image.width else image.height
        val box = face.boundingBox

        // Size: the face must fill a reasonable share of the frame width.
        val bigEnough = box.width() >= 0.28f * w

        // Placement: inside the frame, allowing a small margin past the edges.
        val margin = 0.08f
        // For example, with w = 480 the box may reach 38.4 px past the left or right edge.
        val inFrame = box.left >= -w * margin && box.top >= -h * margin &&
            box.right <= w + w * margin && box.bottom <= h + h * margin

        // Stability: head must not be moving.
        val cx = box.exactCenterX() / w
        val cy = box.exactCenterY() / h
        // The first frame after a reset is never stable, so Ready needs at least two consecutive
        // frames.
        val stable = lastCenterX >= 0 &&
            abs(cx - lastCenterX) < 0.03f && abs(cy - lastCenterY) < 0.03f
        lastCenterX = cx
        lastCenterY = cy

        // Pose: roughly frontal.
        val frontal = abs(face.headEulerAngleY) < 12f && abs(face.headEulerAngleX) < 15f &&
            abs(face.headEulerAngleZ) < 15f

        // A missing probability counts as open, so the check passes.
        val eyesOpen = (face.leftEyeOpenProbability ?: 1f) > 0.6f && (face.rightEyeOpenProbability ?: 1f) > 0.6f

        // The order of these checks decides which hint is shown when several fail at once.
        if (!bigEnough) return FaceFrame.Tracking("Come closer to the camera")
        if (!inFrame) return FaceFrame.Tracking("Keep your whole face in the frame")
        if (requireLiveness && !liveness.live) return FaceFrame.Tracking("Blink once")
        if (!frontal) return FaceFrame.Tracking("Look straight at the screen")
        if (!eyesOpen) return FaceFrame.Tracking("Keep your eyes open")
        if (!stable) return FaceFrame.Tracking("Hold still")

        // An unusable crop is reported as NoFace rather than as a Tracking hint.
        val crop = crop(image, box, face.headEulerAngleZ) ?: return FaceFrame.NoFace
        return FaceFrame.Ready(crop)
    }

    fun close() = detector.close()

    companion object {
        /**
         * Crops the face from the upright frame, first rotating the frame by
         * [rollDegrees] about the face centre so the eyes sit level.
         */
        fun crop(image: ImageProxy, box: Rect, rollDegrees: Float = 0f): Bitmap? {
            val bitmap = image.toBitmap()
            val rotation = Matrix().apply {
                postRotate(image.imageInfo.rotationDegrees.toFloat())
            }
            // The box is in upright coordinates, so the raw bitmap is rotated first to make the
            // box line up.
            val upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, rotation, true)
            // Rolls under 2 degrees skip the extra copy and the resampling.
            if (abs(rollDegrees) < 2f) {
                return cropFromUpright(upright, box)
            }
            val matrix = Matrix().apply {
                // Rotating about the box centre keeps the face where the unchanged box expects it.
                postRotate(rollDegrees, box.exactCenterX(), box.exactCenterY())
            }
            val level = Bitmap.createBitmap(upright.width, upright.height, Bitmap.Config.ARGB_8888)
            Canvas(level).drawBitmap(upright, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
            return cropFromUpright(level, box)
        }

        fun cropFromUpright(upright: Bitmap, box: Rect): Bitmap? {
            // The square is 15% larger than the longer side of the box, so a 200x240 box gives
            // 276.
            val size = (max(box.width(), box.height()) * 1.15f).toInt()
            // The corner is clamped to the bitmap, and cropW and cropH then shrink the square at
            // the right and bottom edges.
            val left = (box.centerX() - size / 2).coerceIn(0, (upright.width - 1).coerceAtLeast(0))
            val top = (box.centerY() - size / 2).coerceIn(0, (upright.height - 1).coerceAtLeast(0))
            val cropW = min(size, upright.width - left)
            val cropH = min(size, upright.height - top)
            // Crops cut below 40 px in either direction are rejected.
            if (cropW < 40 || cropH < 40) return null
            return Bitmap.createBitmap(upright, left, top, cropW, cropH)
        }
    }
}
