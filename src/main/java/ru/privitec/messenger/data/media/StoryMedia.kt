/*
 * Prepares media for stories. A single on-disk LRU cache, created lazily, backs both the playback
 * data sources and background prefetching of the first bytes of remote files, so bytes that
 * prefetch writes are served to players built from dataSource. exportClip trims a local clip and
 * re-encodes it with Media3 Transformer on the main thread, while a sibling coroutine polls
 * progress. poster extracts a scaled first frame as a JPEG on the IO dispatcher and returns null
 * on any failure.
 */
package ru.privitec.messenger.data.media

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object StoryMedia {
    /**
     * Two worker threads, so at most two prefetches download at once and any others wait in the
     * queue.
     */
    private val preloadExecutor: ExecutorService = Executors.newFixedThreadPool(2)

    @Volatile
    private var diskCache: SimpleCache? = null

    /**
     * Synchronized so that concurrent first calls build only one SimpleCache, because SimpleCache
     * does not allow two instances over the same folder.
     */
    @Synchronized
    private fun cache(context: Context): SimpleCache {
        // Eviction starts once the cache passes 128 MiB (134,217,728 bytes), dropping the least
        // recently used spans first.
        return diskCache ?: SimpleCache(
            File(context.filesDir, "story_playback"),
            LeastRecentlyUsedCacheEvictor(128L * 1024L * 1024L),
            StandaloneDatabaseProvider(context.applicationContext),
        ).also { diskCache = it }
    }

    /**
     * Each call builds a new factory, but every factory writes to the one shared cache.
     * DefaultDataSource sends http(s) URIs to httpFactory and reads file and content URIs itself.
     */
    fun dataSource(context: Context): CacheDataSource.Factory {
        val httpFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(8_000)
            .setReadTimeoutMs(15_000)
            .setAllowCrossProtocolRedirects(true)
        return CacheDataSource.Factory()
            .setCache(cache(context))
            .setUpstreamDataSourceFactory(DefaultDataSource.Factory(context, httpFactory))
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    suspend fun prefetch(context: Context, url: String) = withContext(Dispatchers.IO) {
        // Local paths and content URIs are skipped. The "http" prefix also matches https.
        if (!url.startsWith("http")) return@withContext
        // Only the first 2 MiB of the remote media is cached ahead of playback
        val writer = CacheWriter(
            dataSource(context).createDataSource(),
            DataSpec.Builder().setUri(url).setLength(2_097_152).build(),
            null,
            null,
        )
        // Bridges the blocking cache() call into a suspend point. Exceptions are swallowed, so a
        // failed prefetch returns normally. A non-Exception Throwable still resumes the caller
        // first and is then rethrown on the worker thread.
        suspendCancellableCoroutine<Unit> { cont ->
            val task = preloadExecutor.submit(Runnable {
                try {
                    writer.cache()
                    if (cont.isActive) cont.resume(Unit)
                } catch (_: Exception) {
                    if (cont.isActive) cont.resume(Unit)
                } catch (e: Throwable) {
                    if (cont.isActive) cont.resume(Unit)
                    throw e
                }
            })
            // cancel() makes cache() stop early, and task.cancel(true) interrupts the worker or
            // removes a task that is still queued.
            cont.invokeOnCancellation {
                writer.cancel()
                task.cancel(true)
            }
        }
    }

    suspend fun exportClip(
        context: Context,
        source: String,
        video: Boolean,
        startMs: Long = 0L,
        durationMs: Long = 10_000L,
        onProgress: (Int) -> Unit = {},
    ): File = withContext(Dispatchers.Main.immediate) {
        // A random name keeps concurrent exports from overwriting each other's output.
        val output = File(context.cacheDir, "story_export_${UUID.randomUUID()}.${if (video) "mp4" else "m4a"}")
        coroutineScope {
            var transformer: Transformer? = null
            // Polls every 150 ms on the main thread, which Transformer requires. transformer stays
            // null until it is built, so early ticks report nothing.
            val progressJob = launch {
                val holder = ProgressHolder()
                while (isActive) {
                    delay(150)
                    if (transformer?.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                        onProgress(holder.progress)
                    }
                }
            }
            try {
                // Only content: and file: strings are parsed as URIs. Any other string is treated
                // as a filesystem path.
                val uri = if (source.startsWith("content:") || source.startsWith("file:")) Uri.parse(source) else Uri.fromFile(File(source))
                val item = MediaItem.Builder()
                    .setUri(uri)
                    .setClippingConfiguration(
                        MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(startMs.coerceAtLeast(0L))
                            .setEndPositionMs(startMs.coerceAtLeast(0L) + durationMs.coerceIn(200L, 10_000L))
                            .build()
                    )
                    .build()
                val builder = EditedMediaItem.Builder(item)
                if (video) {
                    // Scales frames to 720 px high, and Presentation keeps the aspect ratio for
                    // the width.
                    builder.setEffects(Effects(emptyList(), listOf(Presentation.createForHeight(720))))
                }
                val edited = builder.build()
                // Suspends until the listener reports completion, which resumes with the output
                // file, or an error, which throws.
                suspendCancellableCoroutine<File> { cont ->
                    transformer = Transformer.Builder(context)
                        .setVideoMimeType(MimeTypes.VIDEO_H264)
                        .setAudioMimeType(MimeTypes.AUDIO_AAC)
                        .setEncoderFactory(
                            DefaultEncoderFactory.Builder(context)
                                .setRequestedVideoEncoderSettings(VideoEncoderSettings.Builder().setBitrate(1_400_000).build())
                                .build()
                        )
                        .addListener(object : Transformer.Listener {
                            override fun onCompleted(composition: Composition, result: ExportResult) {
                                if (cont.isActive) cont.resume(output)
                            }

                            override fun onError(composition: Composition, result: ExportResult, error: ExportException) {
                                if (cont.isActive) cont.resumeWithException(error)
                            }
                        })
                        .build()
                    cont.invokeOnCancellation {
                        // Cancellation may arrive on any thread; the transformer is handled on the main looper
                        Handler(Looper.getMainLooper()).post {
                            transformer?.cancel()
                            output.delete()
                        }
                    }
                    // start can throw synchronously. That error is routed through the continuation
                    // so the outer catch deletes the output.
                    try {
                        transformer!!.start(edited, output.absolutePath)
                    } catch (error: Exception) {
                        if (cont.isActive) cont.resumeWithException(error)
                    }
                }
            } catch (e: Exception) {
                // CancellationException is also an Exception, so a cancelled export removes its
                // partial file here before the exception propagates.
                output.delete()
                throw e
            } finally {
                // Without this cancel, coroutineScope would wait forever on the polling loop and
                // never return.
                progressJob.cancel()
            }
        }
    }

    /**
     * runCatching turns any failure, including a missing frame, into null.
     */
    suspend fun poster(context: Context, source: String): File? = withContext(Dispatchers.IO) {
        runCatching {
            val retriever = android.media.MediaMetadataRetriever()
            val bitmap = try {
                retriever.setDataSource(source)
                // Takes the sync frame nearest to time 0, scaled to fit within 480×854.
                retriever.getScaledFrameAtTime(0L, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 480, 854)
            } finally {
                retriever.release()
            } ?: return@runCatching null
            File(context.cacheDir, "story_poster_${UUID.randomUUID()}.jpg").also { file ->
                java.io.FileOutputStream(file).use { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 78, it) }
                bitmap.recycle()
            }
        }.getOrNull()
    }
}
