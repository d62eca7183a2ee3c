/*
 * Lists file categories, each pairing a Russian display title with its emoji icon.
 */
package ru.privitec.messenger.ui.components

enum class FileCategory(val title: String, val icon: String) {
    AUDIO("🎵 Аудио", "🎵"),
    DOCS("📄 Документы", "📄"),
    VIDEOS("🎥 Видео", "🎥"),
    PHOTOS("🖼️ Фото", "🖼️"),
    STORAGE("💾 Память телефона", "💾"),
}
