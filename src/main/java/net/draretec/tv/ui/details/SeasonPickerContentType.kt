package net.draretec.tv.ui.details

import net.draretec.tv.data.api.Season

/**
 * Reads items[index] first, so an out-of-range index throws instead of returning null.
 */
internal class SeasonPickerContentType(private val items: List<Season>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Keep every chip in one composition bucket.
        items[index]
        return null
    }
}
