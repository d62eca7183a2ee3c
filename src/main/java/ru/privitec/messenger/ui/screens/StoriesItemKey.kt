package ru.privitec.messenger.ui.screens

/** Maps a list index to the key of the story item at that index. */
class StoriesItemKey<T : Any>(
    private val key: (T) -> Any,
    private val storiesItems: List<T>
) : (Int) -> Any {
    /**
     * Index must be valid for storiesItems, or the lookup throws.
     */
    override operator fun invoke(index: Int): Any = key(storiesItems[index])
}
