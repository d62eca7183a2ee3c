/*
 * Turns a grid index into the key of the sticker at that index.
 */
package ru.privitec.messenger.ui.components

class ItemKeyLookup(
    private val key: (PrivitecSticker?) -> Any,
    private val filteredStickers: List<PrivitecSticker?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(filteredStickers[index])
}
