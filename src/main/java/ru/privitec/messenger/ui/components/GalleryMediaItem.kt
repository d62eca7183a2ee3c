package ru.privitec.messenger.ui.components

/**
 * One media item from the device gallery.
 */
data class GalleryMediaItem(
    val id: Long,
    val uri: String,
    val isVideo: Boolean = false,
    val durationText: String = "",
    val name: String = "",
    val bucketName: String = "Все",
    val dateAdded: Long = 0L,
)
