/*
 * Uploads one file as a multipart form to /files/upload and returns the link the server gives
 * back. A source with the content scheme is read through the ContentResolver; anything else is
 * treated as a filesystem path. The file part is streamed from a fresh input stream each time
 * OkHttp writes the body, and progress is reported along the way. The call is handed to the caller
 * before it runs, so the caller can keep it and cancel it.
 */
package ru.privitec.messenger.data.network

import android.content.Context
import android.net.Uri
import com.google.gson.JsonObject
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Multipart-загрузка файла на /files/upload.
 *
 * - Потоковое тело (без загрузки всего файла в память).
 * - Исходник: content://-URI либо локальный путь.
 * - [onProgress] получает (отправлено байт, объявленный размер или -1, прошедшее время в мс).
 * - [onCallCreated] получает созданный вызов до его выполнения.
 *
 * Возвращает абсолютную ссылку на загруженный файл.
 */
suspend fun PrivitecApiClient.uploadFileBody(
    source: String,
    context: Context,
    fileName: String,
    userId: String,
    onCallCreated: (Call) -> Unit,
    onProgress: (Long, Long, Long) -> Unit
): String = withContext(Dispatchers.IO) {
    val uri = Uri.parse(source)
    val isContentUri = uri.scheme == "content"
    val sourceFile: File? = if (isContentUri) null else File(source)
    // A path that is missing, is a directory or cannot be read fails here, before any network
    // work.
    require(isContentUri || (sourceFile!!.isFile && sourceFile.canRead())) { "Файл недоступен для чтения" }

    val resolver = context.contentResolver
    // If the provider cannot report a size, or reports a negative one, -1 marks the length as
    // unknown; progress callbacks then receive -1 as the total.
    val declaredLength = if (isContentUri) {
        runCatching {
            resolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
        }.getOrNull()
            ?.takeIf { it >= 0 } ?: -1L
    } else {
        sourceFile!!.length()
    }

    // Only content URIs get a resolved MIME type; plain files and unknown types are sent as
    // application/octet-stream.
    val mediaType = (if (isContentUri) runCatching { resolver.getType(uri) }.getOrNull() else null)
        ?.toMediaTypeOrNull()
        ?: "application/octet-stream".toMediaTypeOrNull()

    val fileBody = object : RequestBody() {
        override fun contentType() = mediaType
        override fun contentLength() = declaredLength

        override fun writeTo(sink: BufferedSink) {
            // The stream is opened inside writeTo, so the counters below start from zero on every
            // write of the body.
            val input = if (isContentUri) {
                resolver.openInputStream(uri)
            } else {
                sourceFile!!.inputStream()
            } ?: error("Не удалось прочитать файл")

            input.use { stream ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                val startedAt = System.currentTimeMillis()
                var sent = 0L
                var lastReported = 0L
                while (true) {
                    val read = stream.read(buffer)
                    if (read == -1) break
                    sink.write(buffer, 0, read)
                    sent += read
                    // Progress fires roughly every 128 KiB. With 8 KiB reads, for example, a
                    // report follows every 16th read.
                    if (sent - lastReported >= 128 * 1024) {
                        lastReported = sent
                        onProgress(sent, declaredLength, System.currentTimeMillis() - startedAt)
                    }
                }
                // This final report always delivers the exact byte total, even for files smaller
                // than 128 KiB.
                onProgress(sent, declaredLength, System.currentTimeMillis() - startedAt)
            }
        }
    }

    val requestBody = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("file", fileName, fileBody)
        .addFormDataPart("userId", userId)
        .build()

    val request = Request.Builder()
        .url("${PrivitecApiClient.BASE_URL}/files/upload")
        .post(requestBody)
        .build()

    // Длительные загрузки: без общего таймаута записи, широкий таймаут чтения ответа
    val uploadClient = client.newBuilder()
        .writeTimeout(0, TimeUnit.MILLISECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    val call = uploadClient.newCall(request)
    // This runs before execute() blocks, so the caller can cancel the upload from another thread.
    onCallCreated(call)
    call.execute().use { response ->
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            val serverError = runCatching {
                // The server's "error" text is used when the body is JSON that has it; otherwise
                // the HTTP code is shown.
                gson.fromJson(body, JsonObject::class.java)?.get("error")?.asString
            }.getOrNull()
            error(serverError ?: "Ошибка загрузки файла: HTTP ${response.code}")
        }
        val json = gson.fromJson(body, JsonObject::class.java)
        // "url" is preferred and "key" is the fallback.
        val url = json.get("url")?.asString ?: json.get("key")?.asString
            ?: error("Сервер не вернул ссылку на файл")
        // A relative value is joined to BASE_URL with exactly one slash; "/files/a.jpg" becomes
        // BASE_URL + "/files/a.jpg".
        if (url.startsWith("http://") || url.startsWith("https://")) url
        else "${PrivitecApiClient.BASE_URL}/${url.trimStart('/')}"
    }
}
