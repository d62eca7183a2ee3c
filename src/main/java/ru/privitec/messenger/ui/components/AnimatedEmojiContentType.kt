/*
 * Maps a list position to its item's content type by applying contentTypeValue to itemList[index];
 * an index outside the list throws.
 */
package ru.privitec.messenger.ui.components

class AnimatedEmojiContentType(
    private val contentTypeValue: (Any?) -> Any?,
    private val itemList: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentTypeValue(itemList[index])
}
