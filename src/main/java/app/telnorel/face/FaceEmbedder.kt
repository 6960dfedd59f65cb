/*
 * Turns a face bitmap into an L2-normalized embedding using a TFLite interpreter loaded once per
 * process. get lazily memory-maps the model asset and builds the shared instance, taking the
 * version from a ".version" asset or from the output size. embed scales the bitmap to the model's
 * input size and standardizes it with one mean and one std across all channels. It then writes the
 * result into each batch slot, runs the interpreter, records the time taken and normalizes the
 * first output row.
 */
package app.telnorel.face

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import org.tensorflow.lite.Interpreter
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Embeds a face crop (RGB bitmap) into an L2-normalized identity vector via
 * the TFLite model in assets/face/face_embedder.tflite.
 *
 * Input pixels are per-image standardized before inference; the input size
 * and embedding dimensions are read from the model's tensor shapes.
 */
class FaceEmbedder private constructor(
    private val interpreter: Interpreter,
    val modelVersion: String,
) {
    var lastInferenceMs: Long = 0
        private set

    /**
     * The shape is read as [batch, size, size, 3], and its second entry sets the square input
     * side.
     */
    private val inputShape = interpreter.getInputTensor(0).shape()
    private val batch = inputShape[0].coerceAtLeast(1)
    val inputSize = inputShape[1]
    private val outputShape = interpreter.getOutputTensor(0).shape()
    val dimensions = outputShape.last()

    /**
     * Calls are serialized so the single interpreter never runs two inferences at once.
     */
    @Synchronized
    fun embed(face: Bitmap): FloatArray {
        val scaled = Bitmap.createScaledBitmap(face, inputSize, inputSize, true)
        val pixels = IntArray(inputSize * inputSize)
        scaled.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize)

        // Per-image standardization: (x - mean) / std over all pixels and
        // channels, with std floored at 1/sqrt(N).
        var sum = 0.0
        // The per-pixel average of the three channels gives the same overall mean as averaging
        // every channel value.
        for (p in pixels) sum += (((p shr 16) and 255) + ((p shr 8) and 255) + (p and 255)) / 3.0
        val mean = sum / pixels.size
        var variance = 0.0
        for (p in pixels) {
            for (c in intArrayOf((p shr 16) and 255, (p shr 8) and 255, p and 255)) {
                val d = c - mean
                variance += d * d
            }
        }
        // The floor stops very flat images from dividing by almost zero. With a 160 px input, N =
        // 76800 and the floor is about 0.0036.
        val std = max(sqrt(variance / (pixels.size * 3.0)), 1.0 / sqrt(pixels.size * 3.0))

        // Each value is a 4-byte float. The same image is written into every batch slot, and only
        // output[0] is used.
        val byteCount = 4 * batch * inputSize * inputSize * 3
        val input = ByteBuffer.allocateDirect(byteCount).order(ByteOrder.nativeOrder())
        for (b in 0 until batch) {
            for (p in pixels) {
                input.putFloat((((p shr 16) and 255) - mean).div(std).toFloat())
                input.putFloat((((p shr 8) and 255) - mean).div(std).toFloat())
                input.putFloat((((p and 255) - mean) / std).toFloat())
            }
        }
        // The buffer is rewound so the interpreter reads it from the start.
        input.rewind()

        val output = Array(outputShape[0]) { FloatArray(dimensions) }
        val t0 = SystemClock.elapsedRealtime()
        interpreter.run(input, output)
        lastInferenceMs = SystemClock.elapsedRealtime() - t0
        Log.d("FaceEmbedder", "embedding ${dimensions}d in ${lastInferenceMs}ms")
        return l2Normalize(output[0])
    }

    companion object {
        const val ASSET = "face/face_embedder.tflite"

        @Volatile
        private var instance: FaceEmbedder? = null

        fun get(context: Context): FaceEmbedder? =
            instance ?: synchronized(this) {
                instance ?: load(context)?.also { instance = it }
            }

        private fun load(context: Context): FaceEmbedder? = runCatching {
            // The mapped buffer outlives the descriptor and stream, which are closed here.
            val buffer = context.assets.openFd(ASSET).use { afd ->
                FileInputStream(afd.fileDescriptor).use {
                    // The model is mapped from the asset's own region of the APK file, starting at
                    // its offset.
                    it.channel.map(FileChannel.MapMode.READ_ONLY, afd.startOffset, afd.declaredLength)
                }
            }
            val interpreter = Interpreter(buffer, Interpreter.Options().setNumThreads(4))
            val version = context.assets.list("face")
                ?.firstOrNull { it.endsWith(".version") }
                ?.removeSuffix(".version")
                ?: "facenet-${interpreter.getOutputTensor(0).shape().last()}"
            FaceEmbedder(interpreter, version)
        }.getOrNull()
    }
}
