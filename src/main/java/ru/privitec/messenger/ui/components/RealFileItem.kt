/*
 * Holds one file or directory with preformatted display texts; itemCount defaults to zero when not
 * given.
 */
package ru.privitec.messenger.ui.components

import java.io.File

data class RealFileItem(
    val file: File,
    val isDirectory: Boolean,
    val name: String,
    val sizeText: String,
    val extension: String,
    val dateText: String,
    val itemCount: Int = 0
)
