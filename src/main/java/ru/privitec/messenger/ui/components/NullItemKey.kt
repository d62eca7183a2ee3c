package ru.privitec.messenger.ui.components

/**
 * Возвращает null для любого элемента сетки
 */
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Every item, whatever its type, gets the same null key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
