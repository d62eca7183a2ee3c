package ru.privitec.messenger.ui.components

import androidx.compose.runtime.Composer

/**
 * Хранит захваченные аргументы и передаёт их вместе с Composer в privitecMediaViewerDialogRecompose.
 */
class PrivitecMediaViewerDialogRecompose(
    val mediaUrl: String,
    val mediaType: String,
    val fileName: String,
    val caption: String,
    val senderName: String,
    val senderAvatar: String,
    val soundtrackUrl: String,
    val soundtrackStartMs: Long,
    val soundtrackDurationMs: Long,
    val imageAutoCloseMs: Long?,
    val onPrevious: () -> Unit,
    val onNext: () -> Unit,
    val onAutoAdvance: () -> Unit,
    val onDelete: () -> Unit,
    val onDismiss: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val default: Int
) : Function2<Composer, Int, Any?> {
    /**
     * Fields pass through in declared order, followed by the Composer and Int, so this list must
     * match privitecMediaViewerDialogRecompose's parameter order.
     */
    override operator fun invoke(p1: Composer, p2: Int): Any? =
        privitecMediaViewerDialogRecompose(mediaUrl, mediaType, fileName, caption, senderName, senderAvatar, soundtrackUrl, soundtrackStartMs, soundtrackDurationMs, imageAutoCloseMs, onPrevious, onNext, onAutoAdvance, onDelete, onDismiss, changed, changed1, default, p1, p2)
}
