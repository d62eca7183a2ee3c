package ru.privitec.messenger.data.repository

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import okhttp3.Call
import ru.privitec.messenger.data.local.MessageDao
import ru.privitec.messenger.data.network.PrivitecApiClient

class MessengerRepository(
    private val apiClient: PrivitecApiClient,
    private val messageDao: MessageDao,
    /** In-flight media upload coroutines, keyed by message id. */
    private val mediaUploadJobs: ConcurrentHashMap<Long, Job>,
    /** In-flight HTTP media upload calls, keyed by message id. */
    private val mediaUploadCalls: ConcurrentHashMap<Long, Call>
) {
    /**
     * Missing ids are a no-op. remove() hands each entry to one caller only, so concurrent cancels
     * cancel each call and job at most once.
     */
    fun cancelMediaUpload(messageId: Long) {
        mediaUploadCalls.remove(messageId)?.cancel()
        mediaUploadJobs.remove(messageId)?.cancel()
    }

    /**
     * Passing null clears the stored id.
     */
    suspend fun persistDownloadManagerId(messageId: Long, downloadId: Long?) {
        messageDao.updateDownloadManagerId(messageId, downloadId)
    }

    /**
     * The URI is written before the download id is cleared, so a record never has neither.
     */
    suspend fun persistDownloadedFile(messageId: Long, localUri: String) {
        messageDao.updateLocalFileUri(messageId, localUri)
        messageDao.updateDownloadManagerId(messageId, null)
    }

    suspend fun getStories(userId: String): List<PrivitecApiClient.PrivitecStory> = apiClient.getStories(userId)

    suspend fun markStoryViewed(storyId: String, userId: String): Boolean =
        apiClient.markStoryViewed(storyId, userId)

    suspend fun deleteStory(storyId: String, userId: String): Boolean =
        apiClient.deleteStory(storyId, userId)
}
