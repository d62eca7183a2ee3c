/*
 * Copies a file into the public Downloads/PrivitecMessenger folder and returns where the copy
 * lives. On API 29 and above it writes through MediaStore, and below that it writes directly to
 * the file system, which needs WRITE_EXTERNAL_STORAGE. copyToDownloads is the entry point. It
 * returns early when the source is already in that folder, picks a free name through
 * availableName, which sanitizes with safeFileName, and then streams the bytes across. If the copy
 * fails, the partial target is deleted and the error is rethrown.
 */
package ru.privitec.messenger.data.files

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PrivitecFileStorage {
    const val FOLDER_NAME = "PrivitecMessenger"
    /**
     * Used as the MediaStore RELATIVE_PATH with a trailing slash added, and compared against paths
     * read back from queries.
     */
    private val RELATIVE_FOLDER: String = "${Environment.DIRECTORY_DOWNLOADS}/$FOLDER_NAME"

    fun safeFileName(name: String): String {
        // Keeps only the last path segment for both separators, so "a/b\\c.txt" becomes "c.txt".
        val local = name.substringAfterLast('/').substringAfterLast('\\')
        // Characters reserved in file names become underscores, and a blank result falls back to a
        // timestamped name.
        return local.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().ifBlank {
            "privitec_file_${System.currentTimeMillis()}"
        }
    }

    fun availableName(context: Context, requestedName: String): String {
        val safe = safeFileName(requestedName)
        // Splits at the last dot, so "archive.tar.gz" yields base "archive.tar" and extension
        // "gz", giving candidates "archive.tar.gz", "archive.tar (2).gz", "archive.tar (3).gz" and
        // so on.
        val base = safe.substringBeforeLast('.', safe)
        val extension = safe.substringAfterLast('.', "").takeIf { it != safe }.orEmpty()
        for (index in 1..10_000) {
            val candidate = when (index) {
                1 -> safe
                else -> "$base ($index)" + if (extension.isEmpty()) "" else ".$extension"
            }
            // On API 29 and above, a name counts as taken when a Downloads row has the same
            // display name and the same relative path, with the trailing slash matching what
            // copyToDownloads stores.
            val exists = if (Build.VERSION.SDK_INT >= 29) {
                context.contentResolver.query(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Downloads._ID),
                    "${MediaStore.Downloads.DISPLAY_NAME} = ? AND ${MediaStore.Downloads.RELATIVE_PATH} = ?",
                    arrayOf(candidate, "$RELATIVE_FOLDER/"),
                    null,
                )?.use { it.moveToFirst() } == true
            } else {
                // Before API 29, the check looks for the file directly on disk.
                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "$FOLDER_NAME/$candidate").exists()
            }
            if (!exists) return candidate
        }
        // Used only when all 10,000 candidates are taken; this name is not checked for existence.
        return "${System.currentTimeMillis()}_$safe"
    }

    /**
     * Copies the source into the public Downloads/PrivitecMessenger location on every
     * supported API level. Returns an accessible file URI/path.
     */
    suspend fun copyToDownloads(context: Context, source: String, requestedName: String): String = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        val sourceUri = Uri.parse(source)
        // Content URIs have no File. Strings without a recognized scheme are treated as plain
        // paths.
        val currentFile = when (sourceUri.scheme) {
            "file" -> sourceUri.path?.let(::File)
            "content" -> null
            else -> File(source)
        }
        val downloadsRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Comparing canonical paths resolves "..", so a file already inside the target folder is
        // returned as is instead of being duplicated.
        if (currentFile?.isFile == true &&
            currentFile.canonicalFile.parentFile == File(downloadsRoot, FOLDER_NAME).canonicalFile
        ) {
            return@withContext currentFile.canonicalFile.absolutePath
        }

        if (Build.VERSION.SDK_INT >= 29 && sourceUri.scheme == "content") {
            // Providers may reject the RELATIVE_PATH column, and any failure becomes null, so the
            // copy still goes ahead.
            val currentRelativePath = runCatching {
                appContext.contentResolver.query(
                    sourceUri,
                    arrayOf(MediaStore.MediaColumns.RELATIVE_PATH),
                    null,
                    null,
                    null,
                )?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            }.getOrNull()
            // Trims the stored trailing slash before comparing, so a content URI already in the
            // folder is returned unchanged.
            if (currentRelativePath?.trimEnd('/') == RELATIVE_FOLDER) return@withContext source
        }

        val targetName = availableName(appContext, requestedName)
        // A missing or unopenable source raises IllegalArgumentException before anything is
        // created.
        val input = when (sourceUri.scheme) {
            "content" -> appContext.contentResolver.openInputStream(sourceUri)
            "file" -> sourceUri.path?.let(::File)?.takeIf(File::isFile)?.inputStream()
            else -> File(source).takeIf(File::isFile)?.inputStream()
        } ?: throw IllegalArgumentException("Не удалось открыть исходный файл")
        input.use { stream ->
            if (Build.VERSION.SDK_INT >= 29) {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, targetName)
                    put(
                        MediaStore.Downloads.MIME_TYPE,
                        runCatching { appContext.contentResolver.getType(sourceUri) }.getOrNull()
                            ?: "application/octet-stream",
                    )
                    put(MediaStore.Downloads.RELATIVE_PATH, "$RELATIVE_FOLDER/")
                    // The entry stays pending, hidden from other apps, until the update below
                    // clears the flag after the bytes are written.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val target = appContext.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: throw IllegalStateException("Не удалось создать файл в Загрузки/PrivitecMessenger")
                try {
                    appContext.contentResolver.openOutputStream(target, "w")?.use { output ->
                        stream.copyTo(output)
                    } ?: throw IllegalStateException("Не удалось записать файл в Загрузки/PrivitecMessenger")
                    appContext.contentResolver.update(
                        target,
                        ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) },
                        null,
                        null,
                    )
                } catch (error: Exception) {
                    // Removes the half-written MediaStore entry so no broken file remains in
                    // Downloads.
                    appContext.contentResolver.delete(target, null, null)
                    throw error
                }
                // This branch returns a content URI string, while the legacy branch returns an
                // absolute path.
                target.toString()
            } else {
                // Direct writes to shared storage before API 29 need this permission, and without
                // it a SecurityException is thrown before any file is created.
                val granted = ContextCompat.checkSelfPermission(
                    appContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ) == PackageManager.PERMISSION_GRANTED
                if (!granted) {
                    throw SecurityException("Разреши доступ к файлам, чтобы сохранять их в Загрузки/PrivitecMessenger")
                }
                val folder = File(downloadsRoot, FOLDER_NAME)
                // mkdirs also creates missing parent folders.
                if (!folder.exists() && !folder.mkdirs()) {
                    throw IllegalStateException("Не удалось создать Загрузки/PrivitecMessenger")
                }
                val target = File(folder, targetName)
                try {
                    target.outputStream().use { output -> stream.copyTo(output) }
                } catch (error: Exception) {
                    // Deletes the partial file before rethrowing.
                    target.delete()
                    throw error
                }
                target.absolutePath
            }
        }
    }
}
