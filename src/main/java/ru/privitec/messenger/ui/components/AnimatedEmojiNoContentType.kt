/*
 * Content-type function that ignores its argument and returns null for every value.
 */
package ru.privitec.messenger.ui.components

object AnimatedEmojiNoContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
