/*
 * A content-type function that gives every item the same null type.
 */
package ru.privitec.messenger.ui.screens

internal object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
