/*
 * Keeps at most one media draft per user, stored under a key derived from the uid. save copies the
 * main file and the optional music into a per-user private folder, then writes the draft as JSON
 * with the local paths. load reads that JSON back and gives the draft only while its main file
 * still exists. clear deletes both the entry and the folder. save and clear run on the IO
 * dispatcher and take turns through one mutex.
 */
package ru.privitec.messenger.data.media

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ContentDraftStore(private val context: Context, uid: String) {
    /**
     * Hex SHA-256 of the uid, 64 characters, used both as the preferences key and as the folder
     * name.
     */
    private val key = MessageDigest.getInstance("SHA-256").digest(uid.toByteArray())
        .joinToString("") { "%02x".format(it) }
    private val folder = File(context.filesDir, "content_drafts/$key")
    private val lock = Mutex()
    private val prefs = context.getSharedPreferences("content_drafts", Context.MODE_PRIVATE)

    fun load(): ContentDraft? = runCatching {
        // No entry, unparsable JSON, or a missing main file all yield null.
        Gson().fromJson(prefs.getString(key, null), ContentDraft::class.java)?.takeIf { File(it.file).isFile }
    }.getOrNull()

    suspend fun save(draft: ContentDraft): ContentDraft = withContext(Dispatchers.IO) { lock.withLock {
        folder.mkdirs()
        // The stored copy points inside the folder, so later loads do not depend on the original
        // URIs.
        val stored = draft.copy(file = persist(draft.file), music = draft.music?.let(::persist))
        // commit writes synchronously, and check throws when it fails, so callers never receive a
        // draft that was not saved.
        check(prefs.edit().putString(key, Gson().toJson(stored)).commit())
        stored
    } }

    suspend fun clear() { withContext(Dispatchers.IO) { lock.withLock { prefs.edit().remove(key).commit(); folder.deleteRecursively() } } }

    // Copies the source into the draft folder unless it already lives there; returns the local path.
    private fun persist(source: String): String {
        // file URIs and plain paths are read as local files; any other scheme goes through the
        // content resolver.
        val uri = Uri.parse(source); val file = when {
            uri.scheme == "file" -> uri.path?.let(::File)
            uri.scheme.isNullOrBlank() -> File(source)
            else -> null
        }
        // A file already in the folder is reused, so saving a loaded draft again copies nothing.
        if (file?.parentFile?.canonicalFile == folder.canonicalFile && file?.isFile == true) return file.absolutePath
        val extension = file?.extension?.takeIf { it.isNotBlank() }
            ?: if (context.contentResolver.getType(uri)?.startsWith("audio/") == true) "m4a" else "bin"
        val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray())
        // The name comes from the first 12 bytes of the source's hash, giving 24 hex characters;
        // the same source always maps to the same output, which is then not copied again.
        val output = File(folder, digest.take(12).joinToString("") { "%02x".format(it) } + ".$extension")
        if (!output.isFile) {
            // Copying into a temporary file and then renaming it means a partial copy never
            // appears under the final name.
            val temporary = File(folder, "${output.name}.tmp")
            runCatching {
                file?.inputStream() ?: context.contentResolver.openInputStream(uri) ?: error("Черновик недоступен")
            }.getOrThrow().use { input -> temporary.outputStream().use(input::copyTo) }
            check(temporary.renameTo(output))
        }
        return output.absolutePath
    }
}
