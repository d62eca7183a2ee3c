/*
 * Fixed set of three panel tabs, each carrying its display title.
 */
package ru.privitec.messenger.ui.components

enum class PanelTab(val title: String) {
    EMOJI("😀 Эмодзи"),
    ANIMATED_EMOJI("✨ Анимации"),
    STICKERS("⭐ Стикеры")
}
