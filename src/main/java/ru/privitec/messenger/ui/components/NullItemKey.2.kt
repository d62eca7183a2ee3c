package ru.privitec.messenger.ui.components

/**
 * Returns null for every item, so all items share one key. Void? admits no value except null.
 */
object NullItemKey : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
