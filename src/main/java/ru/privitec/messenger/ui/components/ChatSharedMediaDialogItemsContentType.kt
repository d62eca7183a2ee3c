/*
 * Turns an item-based content-type function into an index-based one by looking up items[index].
 */
package ru.privitec.messenger.ui.components

internal class ChatSharedMediaDialogItemsContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
