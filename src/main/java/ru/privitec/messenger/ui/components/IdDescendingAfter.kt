/*
 * Wraps another comparator. Only when that comparator calls two items equal does it order them by
 * id descending, so the larger id comes first.
 */
package ru.privitec.messenger.ui.components

internal class IdDescendingAfter(
    private val previous: Comparator<GalleryMediaItem>,
) : Comparator<GalleryMediaItem> {
    override fun compare(a: GalleryMediaItem, b: GalleryMediaItem): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(b.id, a.id)
    }
}
