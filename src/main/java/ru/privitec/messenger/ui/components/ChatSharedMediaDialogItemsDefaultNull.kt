package ru.privitec.messenger.ui.components

/**
 * Default content type of grid items: always null.
 */
internal object ChatSharedMediaDialogItemsDefaultNull : Function1<Any?, Nothing?> {
    /**
     * A null content type puts every grid item into one shared reuse group.
     */
    override fun invoke(it: Any?) = null
}
