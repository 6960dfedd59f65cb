package app.telnorel.face

import kotlin.math.sqrt

/** Returns a new L2-normalized copy of [v]. */
fun l2Normalize(v: FloatArray): FloatArray {
    var norm = 0f
    for (x in v) norm += x * x
    // The floor keeps an all-zero vector from dividing by zero, so it comes back as zeros.
    norm = sqrt(norm).coerceAtLeast(1e-6f)
    return FloatArray(v.size) { i -> v[i] / norm }
}

fun cosine(a: FloatArray, b: FloatArray): Float {
    var dot = 0f
    // b must be at least as long as a.
    for (i in a.indices) dot += a[i] * b[i]
    return dot // equals the cosine when both vectors are L2-normalized
}
