package ru.privitec.messenger.ui.components

/**
 * Filter for gallery type (Photos / Videos / All).
 */
enum class GalleryMediaTypeFilter(val title: String) {
    /**
     * The ALL title equals GalleryMediaItem's default bucketName, "Все".
     */
    ALL("Все"),
    PHOTOS("Фото"),
    VIDEOS("Видео"),
}
