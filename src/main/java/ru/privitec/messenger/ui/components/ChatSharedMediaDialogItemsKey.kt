/*
 * Turns an item-based key function into an index-based one via items[index].
 */
package ru.privitec.messenger.ui.components

internal class ChatSharedMediaDialogItemsKey(private val key: Function1<Any?, Any>, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
