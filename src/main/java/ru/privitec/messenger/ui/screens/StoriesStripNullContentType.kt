package ru.privitec.messenger.ui.screens

/** Default per-item lambda of the stories list; always yields null. */
object StoriesStripNullContentType : (Any?) -> Nothing? {
    /**
     * The Nothing? return type means null is the only possible result.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
