/*
 * Runs until the calling coroutine is cancelled, recording 8 kHz mono 16-bit audio, taking each
 * 256-sample block's absolute peak and posting it to the state on the main dispatcher. If creating
 * or starting the recorder throws, it instead posts the floor value every 80 ms. Either way, the
 * recorder is stopped and released on exit.
 */
package ru.privitec.messenger.ui.components

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * Захватывает амплитуду микрофона: читает семплы AudioRecord,
 * нормализует в [0.08..1.0] и пишет в [audioAmplitude].
 */
internal suspend fun CoroutineScope.captureAudioAmplitude(
    audioAmplitude: MutableFloatState,
) {
    val sampleRate = 8000
    val channelConfig = AudioFormat.CHANNEL_IN_MONO
    val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
    var record: AudioRecord? = null
    try {
        // getMinBufferSize returns a negative error code for unsupported settings, and
        // coerceAtLeast(1024) replaces that with a usable size.
        record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            sampleRate, channelConfig, audioFormat,
            bufferSize.coerceAtLeast(1024),
        )
        record.startRecording()
        val buffer = ShortArray(256)
        while (isActive) {
            val read = record.read(buffer, 0, buffer.size)
            if (read > 0) {
                var peak = 0
                for (i in 0 until read) {
                    val v = abs(buffer[i].toInt())
                    if (v > peak) peak = v
                }
                // For example, a peak of 16384 gives about 0.5, and 1000 gives 0.03, which is
                // raised to 0.08. abs(-32768) is 32768, slightly above 1, so it is clamped.
                val normalized = (peak.toFloat() / 32767f).coerceIn(0.08f, 1f)
                withContext(Dispatchers.Main) { audioAmplitude.floatValue = normalized }
            }
            delay(60)
        }
    } catch (e: Exception) {
        // Без записи с микрофона амплитуда держится в режиме idle
        while (isActive) {
            delay(80)
            withContext(Dispatchers.Main) { audioAmplitude.floatValue = 0.08f }
        }
    } finally {
        // Each call has its own try, so release still runs when stop throws on a recorder that
        // never started.
        try { record?.stop() } catch (e: Exception) {}
        try { record?.release() } catch (e: Exception) {}
    }
}
