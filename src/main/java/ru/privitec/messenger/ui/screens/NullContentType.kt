/*
 * A content-type function that returns null for every item it receives.
 */
package ru.privitec.messenger.ui.screens

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
