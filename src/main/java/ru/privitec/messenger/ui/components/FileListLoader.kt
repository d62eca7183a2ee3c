package ru.privitec.messenger.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

fun loadFileList(context: Context,
    selectedCategory: MutableState<FileCategory>,
    searchQuery: MutableState<String>,
    isRecentMode: MutableState<Boolean>,
    allIndexedFiles: MutableState<List<RealFileItem>>,
    currentDirectory: MutableState<File>
): List<RealFileItem> {
    // Categories other than STORAGE ignore recent mode, the index and the current directory.
    if (selectedCategory.value != FileCategory.STORAGE) {
        return loadCategoryFiles(context, selectedCategory.value, searchQuery.value)
    }
    if (isRecentMode.value) return loadRecentFiles(context, searchQuery.value)
    // Any non-blank query searches the whole index case-insensitively by name or full path, not
    // only the current directory.
    if (searchQuery.value.isNotBlank()) {
        return allIndexedFiles.value.filter {
            it.name.contains(searchQuery.value, true) ||
                    it.file.absolutePath.contains(searchQuery.value, true)
        }
    }
    return loadRealDirectory(context, currentDirectory.value, searchQuery.value)
}
