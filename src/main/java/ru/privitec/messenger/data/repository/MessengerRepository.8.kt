package ru.privitec.messenger.data.repository

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import okhttp3.Call
import ru.privitec.messenger.data.files.PrivitecFileStorage
import ru.privitec.messenger.data.media.StoryMedia
import ru.privitec.messenger.data.network.PrivitecApiClient

class MessengerRepository(private val context: Context?) {
    private val apiClient = PrivitecApiClient()

    /**
     * Полный цикл публикации истории: готовим видео/фото-бэкграунд (и отдельный
     * фрагмент музыки, если она прикреплена), шлём файлы на сервер и создаём
     * запись Story. Для видео дополнительно загружается постер, если его удалось
     * получить. Возвращает true при успехе.
     */
    suspend fun publishStory(
        userId: String,
        source: String,
        mediaType: String,
        caption: String?,
        musicSource: String?,
        musicStartMs: Long,
        musicDurationMs: Long,
        audience: String?,
        audienceIds: List<String>?,
        onStage: (String, Int, Long, Long) -> Unit,
        onCall: ((Call) -> Unit)? = null
    ): Boolean {
        // Without a context nothing is uploaded and the call reports failure.
        val ctx = context ?: return false
        val temporaryFiles = mutableListOf<File>()
        return try {
            onStage("Подготовка", 0, 0, 0)
            val isVideo = mediaType == "VIDEO"
            val backgroundPath =
                if (isVideo) {
                    StoryMedia
                        .exportClip(ctx, source, includeAudio = true) { onStage("Сжатие видео", it, 0, 0) }
                        .also(temporaryFiles::add)
                        .absolutePath
                } else {
                    compressImageFileIfNeeded(ctx, source, 68, 1600)
                }
            // A null poster only means the story goes out without a thumbnail; its upload reports
            // no progress.
            val poster = if (isVideo) StoryMedia.poster(ctx, backgroundPath)?.also(temporaryFiles::add) else null
            val thumbnailUrl =
                if (poster == null) {
                    null
                } else {
                    onStage("Обложка", 0, 0, 0)
                    apiClient.uploadFile(ctx, poster.absolutePath, poster.name, userId, { _, _, _ -> }, onCall)
                }
            val extension = if (isVideo) ".mp4" else ".jpg"
            val name = "story_${System.currentTimeMillis()}$extension"
            // The upload reads the copy in Downloads, not backgroundPath.
            val storedPath = PrivitecFileStorage.copyToDownloads(ctx, backgroundPath, name)
            // Progress is a percentage: 512 of 2048 bytes gives 25; an unknown total of 0 reports
            // 0 instead of dividing by zero.
            val mediaUrl = apiClient.uploadFile(ctx, storedPath, name, userId, { current, total, _ ->
                onStage("Загрузка истории", if (total > 0) (current * 100 / total).toInt() else 0, current, total)
            }, onCall)
            val maxMusicMs = if (isVideo) 10_000L else 5_000L
            // Also sent to createStory when no music is attached. For a photo, 30000 becomes 5000
            // and 50 becomes 200.
            val effectiveMusicDurationMs = musicDurationMs.coerceIn(200L, maxMusicMs)
            val uploadedMusicUrl =
                musicSource?.let { selectedMusic ->
                    val musicClip =
                        StoryMedia.exportClip(ctx, selectedMusic, includeAudio = false, startMs = musicStartMs, durationMs = effectiveMusicDurationMs) {
                            onStage("Подготовка музыки", it, 0, 0)
                        }
                    temporaryFiles.add(musicClip)
                    apiClient.uploadFile(ctx, musicClip.absolutePath, musicClip.name, userId, { current, total, _ ->
                        onStage("Загрузка фрагмента музыки", if (total > 0) (current * 100 / total).toInt() else 0, current, total)
                    }, onCall)
                }
            onStage("Публикация", 100, 0, 0)
            // Фрагмент музыки уже вырезан начиная с musicStartMs в StoryMedia.exportClip,
            // поэтому на сервер передаётся смещение 0.
            apiClient.createStory(userId, mediaUrl, mediaType, caption, uploadedMusicUrl, 0L, effectiveMusicDurationMs, thumbnailUrl, audience, audienceIds)
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops instead of being reported as an
            // ordinary publish failure returning false.
            if (e is CancellationException) throw e
            Log.e("MessengerRepo", "Ошибка публикации истории: ${e.message}", e)
            false
        } finally {
            // Runs on success, failure and cancellation, deleting the exported clip, poster and
            // music clip; the Downloads copy is never added here, so it stays.
            temporaryFiles.forEach(File::delete)
        }
    }

}
