/*
 * Turns a per-item content-type lambda into a lookup by list index.
 */
package ru.privitec.messenger.ui.components

class StoryCommentsSheetItemContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
