/*
 * Pairs a gallery member with the score a face match gave them.
 */
package app.telnorel.face

data class FaceMatch(val memberId: String, val name: String, val score: Float)
