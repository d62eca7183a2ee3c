/*
 * Activates the folder repository for each emitted user id, then periodically syncs folders for a
 * non-null id.
 */
package ru.privitec.messenger.ui.viewmodel

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class FolderSyncCollector(
    private val viewModel: MessengerViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        viewModel.folderRepository.activate(value)
        if (value == null) return
        // Waits a minute before the first sync, then syncs once per minute until the collecting
        // coroutine is cancelled.
        delay(60_000L)
        while (true) {
            viewModel.folderRepository.sync(value)
            delay(60_000L)
        }
    }
}
