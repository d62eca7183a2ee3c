/*
 * Builds one 0.9-second 425 Hz sine burst and opens a streaming voice-communication AudioTrack
 * sized to it. The track is published through ringTrack so the caller can reach it. The burst is
 * then rewritten every 1800 ms until the caller clears isPlayingRings. This function never stops
 * or releases the track.
 */
package ru.privitec.messenger.ui.components

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.delay

/**
 * Synthesizes a 425Hz ring tone and replays it every 1800ms while [isPlayingRings] is set.
 */
internal suspend fun ringToneLoop(
    ringTrack: Ref.ObjectRef<AudioTrack?>,
    isPlayingRings: Ref.BooleanRef,
) {
    val sampleRate = 8000
    // 8000 Hz × 0.9 gives 7200 samples, so the track buffer is 14400 bytes.
    val ringDurSamples = (sampleRate * 0.9).toInt()
    val totalBuf = ShortArray(ringDurSamples)

    try {
        // Ring tone parameters: single frequency
        val freq = 425.0
        // 12000 fits within the 16-bit sample range.
        val amplitude = 12000

        // Fill ring portion
        for (i in 0 until ringDurSamples) {
            val t = i.toDouble() / sampleRate
            val sample = (amplitude * sin(2 * PI * freq * t)).toInt()
            totalBuf[i] = sample.toShort()
        }

        // The track is assigned only after build succeeds; if play then throws, ringTrack still
        // holds the unplayed track.
        ringTrack.element = AudioTrack.Builder()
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
            .setBufferSizeInBytes(totalBuf.size * 2)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()

        ringTrack.element?.play()
    } catch (_: Exception) { return }

    try {
        // The flag is read once per cycle, so clearing it takes effect only after the current 1800
        // ms delay ends.
        while (isPlayingRings.element) {
            ringTrack.element?.write(totalBuf, 0, totalBuf.size)

            delay(1800)
        }
    } catch (_: Exception) { /* ignore */ }
}
