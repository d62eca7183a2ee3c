package ru.privitec.messenger.ui.components

import androidx.compose.runtime.MutableIntState
import java.io.File

/**
 * Each count the scan reports is written into indexCount as it arrives.
 */
fun scanStorageFiles(storageRoot: File, indexCount: MutableIntState): List<RealFileItem> =
    scanAllStorage(storageRoot, "", true) { indexCount.intValue = it }
