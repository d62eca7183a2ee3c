package ru.privitec.messenger.ui.screens

// Lazy list items get no content type.
object DefaultContentType : Function1<Any?, Nothing?> {
    /**
     * The Nothing? return type allows only null, whatever the item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
