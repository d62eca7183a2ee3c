package ru.privitec.messenger.ui.components

import androidx.compose.runtime.Composer

/**
 * Хранит захваченные аргументы и передаёт их вместе с Composer в privitecMediaViewerDialogLambda.
 */
class PrivitecMediaViewerDialogLambda5(
    val media0: String,
    val media1: String,
    val media2: String,
    val media3: String,
    val media4: String,
    val media5: String,
    val media6: String,
    val media7: Long,
    val media8: Long,
    val media9: Long?,
    val media10: () -> Unit,
    val media11: () -> Unit,
    val media12: () -> Unit,
    val media13: () -> Unit,
    val media14: () -> Unit,
    val media15: Int,
    val media16: Int,
    val media17: Int
) : Function2<Composer, Int, Any?> {
    /**
     * Fields pass through in declared order, followed by the Composer and Int, so this list must
     * match privitecMediaViewerDialogLambda's parameter order.
     */
    override operator fun invoke(p1: Composer, p2: Int): Any? =
        privitecMediaViewerDialogLambda(media0, media1, media2, media3, media4, media5, media6, media7, media8, media9, media10, media11, media12, media13, media14, media15, media16, media17, p1, p2)
}
