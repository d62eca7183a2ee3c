/*
 * Builds the RealFileItem lists a file picker shows, taking rows either from MediaStore or from
 * the file system. loadFileList reads the picker's state and picks one source: a media category,
 * the newest files, a name search over an already indexed list, or the current folder. MediaStore
 * rows and File entries end up in the same RealFileItem form, with size and date already turned
 * into text by formatFileSize and formatFileDate. Nothing is cached, so each call queries again.
 */
package ru.privitec.messenger.ui.components

import android.content.Context
import android.provider.MediaStore
import androidx.compose.runtime.MutableState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Only reads the states. The category is checked first, so recent mode and index search apply only
 * while STORAGE is selected. Search there matches name or full path, ignoring case, and finds
 * nothing until allIndexedFiles has been filled.
 */
fun loadFileList(context: Context,
    selectedCategory: MutableState<FileCategory>,
    searchQuery: MutableState<String>,
    isRecentMode: MutableState<Boolean>,
    allIndexedFiles: MutableState<List<RealFileItem>>,
    currentDirectory: MutableState<File>
): List<RealFileItem> {
    if (selectedCategory.value != FileCategory.STORAGE) {
        return loadCategoryFiles(context, selectedCategory.value, searchQuery.value)
    }
    if (isRecentMode.value) return loadRecentFiles(context, searchQuery.value)
    if (searchQuery.value.isNotBlank()) {
        return allIndexedFiles.value.filter {
            it.name.contains(searchQuery.value, true) ||
                    it.file.absolutePath.contains(searchQuery.value, true)
        }
    }
    // Reached only with a blank query, so the folder is listed unfiltered.
    return loadRealDirectory(context, currentDirectory.value, searchQuery.value)
}

/**
 * Files of one category from MediaStore, newest first. STORAGE is browsed by loadFileList itself.
 */
fun loadCategoryFiles(context: Context, category: FileCategory, query: String): List<RealFileItem> {
    val mime = MediaStore.Files.FileColumns.MIME_TYPE
    return when (category) {
        FileCategory.AUDIO -> queryMediaStoreFiles(context, "$mime LIKE ?", arrayOf("audio/%"), query)
        FileCategory.VIDEOS -> queryMediaStoreFiles(context, "$mime LIKE ?", arrayOf("video/%"), query)
        FileCategory.PHOTOS -> queryMediaStoreFiles(context, "$mime LIKE ?", arrayOf("image/%"), query)
        FileCategory.DOCS -> queryMediaStoreFiles(context, "($mime LIKE ? OR $mime LIKE ?)", arrayOf("application/%", "text/%"), query)
        // loadFileList never sends STORAGE here, because it returns earlier for that category.
        FileCategory.STORAGE -> emptyList()
    }
}

/** The 100 most recently changed files on the device. */
fun loadRecentFiles(context: Context, query: String): List<RealFileItem> =
    queryMediaStoreFiles(context, "${MediaStore.Files.FileColumns.MIME_TYPE} IS NOT NULL", emptyArray(), query, 100)

/** One folder: folders first, then files, each by name; hidden entries are left out. */
fun loadRealDirectory(context: Context, directory: File, query: String): List<RealFileItem> =
    (directory.listFiles() ?: emptyArray())
        .filter { !it.name.startsWith(".") && (query.isBlank() || it.name.contains(query, true)) }
        .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
        .map { realFileItem(it) }

private fun queryMediaStoreFiles(
    context: Context,
    selection: String,
    selectionArgs: Array<String>,
    query: String,
    limit: Int = Int.MAX_VALUE
): List<RealFileItem> {
    val result = mutableListOf<RealFileItem>()
    var where = selection
    var args = selectionArgs
    // The name filter is ANDed onto the caller's selection and its value appended to the args, so
    // placeholders and args stay in the same order. DOCS wraps its OR in parentheses so that this
    // AND applies to both halves.
    if (query.isNotBlank()) {
        where += " AND ${MediaStore.Files.FileColumns.DISPLAY_NAME} LIKE ?"
        args += "%$query%"
    }
    try {
        context.contentResolver.query(
            MediaStore.Files.getContentUri("external"),
            arrayOf(
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED
            ),
            where, args, "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC"
        )?.use { cursor ->
            while (cursor.moveToNext() && result.size < limit) {
                // Rows without a path are skipped and do not count toward the limit.
                val path = cursor.getString(0) ?: continue
                val file = File(path)
                // DATE_MODIFIED is in seconds, hence the multiplication by 1000 for
                // formatFileDate, which expects milliseconds.
                result.add(
                    RealFileItem(
                        file = file,
                        isDirectory = false,
                        name = cursor.getString(1) ?: file.name,
                        sizeText = formatFileSize(cursor.getLong(2)),
                        extension = file.extension.lowercase(),
                        dateText = formatFileDate(cursor.getLong(3) * 1000)
                    )
                )
            }
        }
    } catch (e: Exception) {
        // Без доступа к MediaStore список просто пуст
    }
    // If the query throws, the rows read before the failure are returned, possibly none.
    return result
}

/**
 * A directory gets an empty size and its entry count, hidden entries included. An unreadable
 * folder counts as 0.
 */
internal fun realFileItem(file: File): RealFileItem = RealFileItem(
    file = file,
    isDirectory = file.isDirectory,
    name = file.name,
    sizeText = if (file.isDirectory) "" else formatFileSize(file.length()),
    extension = file.extension.lowercase(),
    dateText = formatFileDate(file.lastModified()),
    itemCount = if (file.isDirectory) file.list()?.size ?: 0 else 0
)

/**
 * Thresholds are powers of 1024: 1536 bytes gives "1.5 КБ", and 5 MiB gives "5.0 МБ". The decimal
 * separator follows the default locale.
 */
internal fun formatFileSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes Б"
    bytes < 1024 * 1024 -> String.format("%.1f КБ", bytes / 1024.0)
    bytes < 1024L * 1024 * 1024 -> String.format("%.1f МБ", bytes / (1024.0 * 1024))
    else -> String.format("%.2f ГБ", bytes / (1024.0 * 1024 * 1024))
}

internal fun formatFileDate(millis: Long): String =
    SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(millis))
