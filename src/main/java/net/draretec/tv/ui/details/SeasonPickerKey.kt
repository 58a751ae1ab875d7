/*
 * Adapts a key function of index and season into an index-only key lookup over items.
 */
package net.draretec.tv.ui.details

import net.draretec.tv.data.api.Season

internal class SeasonPickerKey(
    private val key: (Int, Season) -> Any,
    private val items: List<Season>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
