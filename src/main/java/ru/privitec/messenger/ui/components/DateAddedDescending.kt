/*
 * Orders gallery items by dateAdded descending, so newer items sort first.
 */
package ru.privitec.messenger.ui.components

internal class DateAddedDescending : Comparator<GalleryMediaItem> {
    override fun compare(a: GalleryMediaItem, b: GalleryMediaItem): Int =
        compareValues(b.dateAdded, a.dateAdded)
}
