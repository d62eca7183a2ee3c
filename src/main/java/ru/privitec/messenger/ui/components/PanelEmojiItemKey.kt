/*
 * Looks up itemList[index] and returns keyValue's result, giving one non-null key per position; a
 * bad index throws.
 */
package ru.privitec.messenger.ui.components

class PanelEmojiItemKey(
    private val keyValue: (Any?) -> Any,
    private val itemList: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keyValue(itemList[index])
}
