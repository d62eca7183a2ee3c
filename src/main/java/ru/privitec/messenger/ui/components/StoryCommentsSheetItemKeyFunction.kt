/*
 * Turns a per-item key lambda into a lookup by list index.
 */
package ru.privitec.messenger.ui.components

class StoryCommentsSheetItemKeyFunction<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
