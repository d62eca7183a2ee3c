/*
 * Streams an upload body from either a content URI or a local file into an OkHttp sink in 64 KiB
 * chunks, reporting bytes sent, total and bytes per second through onProgress. writeTo opens the
 * source, copies it until end of stream, throttles the progress callbacks by time, and always
 * finishes with one final report.
 */
package ru.privitec.messenger.data.network

import android.content.ContentResolver
import android.net.Uri

import java.io.File
import java.io.FileInputStream

import kotlin.io.use

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink

class ProgressRequestBody(
    private val mime: MediaType?,
    private val total: Long,
    private val isContentUri: Boolean,
    private val resolver: ContentResolver,
    private val uri: Uri,
    private val file: File?,
    private val onProgress: (Long, Long, Long) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType? = mime
    override fun contentLength(): Long = total

    override fun writeTo(sink: BufferedSink) {
        // When isContentUri is false, file must be non-null or the !! throws before anything is
        // written.
        val input = if (isContentUri) resolver.openInputStream(uri)
        else FileInputStream(file!!)
        // openInputStream can return null, and requireNotNull turns that into an
        // IllegalArgumentException with this message.
        requireNotNull(input) { "Не удалось прочитать выбранный файл" }
        input.use { source ->
            val buffer = ByteArray(64 * 1024)
            var readBytes: Int
            var sent = 0L
            var lastSent = 0L
            var lastTime = System.nanoTime()
            while (source.read(buffer).also { readBytes = it } >= 0) {
                sink.write(buffer, 0, readBytes)
                sent += readBytes
                val now = System.nanoTime()
                val elapsed = now - lastTime
                // Report progress and bytes per second at most every 300 ms
                if (elapsed >= 300_000_000L) {
                    // Speed is bytes since the last report scaled to one second: for example,
                    // 1,000,000 bytes over 500,000,000 ns gives 2,000,000 bytes/s.
                    val speed = ((sent - lastSent) * 1_000_000_000L / elapsed).coerceAtLeast(0L)
                    onProgress(sent, total, speed)
                    lastSent = sent
                    lastTime = now
                }
            }
            // After end of stream this report always fires with speed 0, and when total is zero or
            // negative, sent stands in as the total so the progress reads as complete.
            onProgress(sent, if (total > 0) total else sent, 0L)
        }
    }
}
