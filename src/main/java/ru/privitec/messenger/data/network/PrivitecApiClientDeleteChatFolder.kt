/*
 * Deletes a user's chat folder with an HTTP DELETE on the IO dispatcher and returns true only for
 * a 2xx status; any thrown error, such as a network failure, gives false.
 */
package ru.privitec.messenger.data.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.net.URLEncoder
import kotlin.io.use

internal suspend fun PrivitecApiClient.deleteChatFolderBody(id: String, uid: String): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        val encodedUserId = URLEncoder.encode(uid, "UTF-8")
        val url = "${PrivitecApiClient.BASE_URL}/social/chat-folders/$id?userId=$encodedUserId"
        client.newCall(Request.Builder().url(url).delete().build()).execute().use { it.isSuccessful }
    }.getOrDefault(false)
}
