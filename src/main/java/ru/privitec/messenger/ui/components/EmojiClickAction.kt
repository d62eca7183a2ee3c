/*
 * Binds one emoji to a callback so invoking it reports that emoji.
 */
package ru.privitec.messenger.ui.components

/**
 * Действие нажатия на emoji
 */
internal class EmojiClickAction(
    private val onEmojiClick: (String) -> Unit,
    private val emoji: String
) : () -> Unit {
    override fun invoke() {
        onEmojiClick(emoji)
    }
}
