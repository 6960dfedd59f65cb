/*
 * Plays short tones on the music stream at volume 90 for check-in, check-out, denial and a soft
 * cue.
 */
package app.telnorel.kiosk

import android.media.AudioManager
import android.media.ToneGenerator

class Feedback {
    /**
     * If creating the generator fails, tones stays null and every method does nothing.
     */
    private val tones = runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 90) }.getOrNull()
    fun checkIn() { tones?.startTone(ToneGenerator.TONE_PROP_ACK, 180) }
    fun checkOut() { tones?.startTone(ToneGenerator.TONE_PROP_BEEP2, 220) }
    fun denied() { tones?.startTone(ToneGenerator.TONE_SUP_ERROR, 900) }
    fun soft() { tones?.startTone(ToneGenerator.TONE_PROP_BEEP, 80) }
    fun release() { tones?.release() }
}
