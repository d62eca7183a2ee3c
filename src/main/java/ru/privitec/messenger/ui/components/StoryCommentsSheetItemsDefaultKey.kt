/*
 * Key function that ignores its item and always returns null.
 */
package ru.privitec.messenger.ui.components

object StoryCommentsSheetItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
