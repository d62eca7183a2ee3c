/*
 * Maps a list index to the key computed for the item at that position.
 */
package ru.privitec.messenger.ui.screens

internal class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(items.get(index))
    }
}
