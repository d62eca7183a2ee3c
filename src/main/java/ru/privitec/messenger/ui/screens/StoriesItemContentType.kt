package ru.privitec.messenger.ui.screens

/** Maps a list index to the content type of the story item at that index. */
class StoriesItemContentType<T : Any>(
    private val contentType: (T) -> Any?,
    private val storiesItems: List<T>
) : (Int) -> Any? {
    /**
     * Index must be within storiesItems; the returned type may be null.
     */
    override operator fun invoke(index: Int): Any? = contentType(storiesItems[index])
}
