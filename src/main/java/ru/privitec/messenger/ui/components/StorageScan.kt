package ru.privitec.messenger.ui.components

import androidx.compose.runtime.MutableIntState
import java.io.File

/**
 * Each count the scan reports is written into indexCount as it arrives.
 */
fun scanStorageFiles(storageRoot: File, indexCount: MutableIntState): List<RealFileItem> =
    scanAllStorage(storageRoot, "", true) { indexCount.intValue = it }

/**
 * Walks the storage from root (only root itself unless recursive), skipping hidden entries, and
 * reports the running count every 50 files and once at the end.
 */
fun scanAllStorage(root: File, query: String, recursive: Boolean, onCount: (Int) -> Unit): List<RealFileItem> {
    val result = mutableListOf<RealFileItem>()
    root.walkTopDown()
        .onEnter { it == root || (recursive && !it.name.startsWith(".")) }
        .filter { it.isFile && !it.name.startsWith(".") && (query.isBlank() || it.name.contains(query, true)) }
        .forEach {
            result.add(realFileItem(it))
            if (result.size % 50 == 0) onCount(result.size)
        }
    onCount(result.size)
    return result
}
