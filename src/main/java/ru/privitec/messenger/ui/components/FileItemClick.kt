/*
 * Click handler for a file list row: clicking a directory opens it and clears the selection, while
 * clicking a file toggles whether it is selected.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.runtime.MutableState
import java.io.File

internal class FileItemClick (val item: RealFileItem, val isSelected: Boolean, val currentDirectory: MutableState<File>, val selectedFile: MutableState<RealFileItem?>) : () -> Unit {
    override fun invoke() {
        if (item.isDirectory) { currentDirectory.value = item.file; selectedFile.value = null }
        else selectedFile.value = if (isSelected) null else item }
}
