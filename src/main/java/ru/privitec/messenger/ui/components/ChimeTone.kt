/*
 * Synthesizes three sine notes into one reused PCM buffer and streams them through a
 * voice-communication AudioTrack. It then waits for playback, stops the track and releases it. A
 * failure while building or starting the track ends the call silently.
 */
package ru.privitec.messenger.ui.components

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.sin
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

/**
 * Plays a brief 3-note ascending (C5, E5, G5) chime tone.
 */
internal suspend fun chimeTone() {
    val sampleRate = 16000
    // 0.35 s at 16000 Hz gives 5600 samples, which three notes share at 5600 / 3 = 1866 samples
    // each.
    val durSamples = (sampleRate * 0.35).toInt()
    val buf = ShortArray(durSamples)

    val chimeTrack = try {
        AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(buf.size * 2)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .also { it.play() }
    } catch (_: Exception) { return }

    try {
        // 3 ascending notes: C5, E5, G5
        val freqs = listOf(523.25, 659.25, 783.99)
        for (freq in freqs) {
            // Each note overwrites the first 1866 entries and restarts at t = 0, so every note
            // begins at zero phase.
            for (i in 0 until durSamples / 3) {
                val t = i.toDouble() / sampleRate
                // A peak of 9000 stays inside the 16-bit range of ±32767.
                buf[i] = (9000 * sin(2 * PI * freq * t)).toInt().toShort()
            }
            chimeTrack.write(buf, 0, durSamples / 3)
        }
        // Let the written notes play out before stopping
        delay(400.milliseconds)
    } catch (_: Exception) { /* stopped and released below */ }

    // Runs after the write loop whether it finished or threw, so a track that was built gets
    // stopped and released.
    try {
        chimeTrack.stop()
        chimeTrack.release()
    } catch (_: Exception) { /* ignore */ }
}
