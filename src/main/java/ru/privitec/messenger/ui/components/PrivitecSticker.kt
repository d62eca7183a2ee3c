package ru.privitec.messenger.ui.components

/**
 * Sticker pack item.
 */
data class PrivitecSticker(
    val id: String,
    val name: String,
    val previewUrl: String,
    val isCustom: Boolean = false,
    val labelText: String? = null,
    val isLocal: Boolean = false,
)
