/*
 * Maps a list index to the content type computed for the item stored there.
 */
package ru.privitec.messenger.ui.screens

internal class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
