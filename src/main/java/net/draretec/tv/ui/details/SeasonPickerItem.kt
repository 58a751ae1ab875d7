/*
 * Draws the season chip at a lazy-list index, selected when that index equals selectedIndex.
 */
package net.draretec.tv.ui.details

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.draretec.tv.data.api.Season
import net.draretec.tv.ui.components.Chip

internal class SeasonPickerItem(
    private val items: List<Season>,
    private val selectedIndex: Int,
    private val onSelect: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here.
        val season = items[index]
        // The click action is remembered per onSelect and index, so recomposition keeps the same
        // callback object unless either changes.
        Chip(
            label = seasonName(season),
            selected = index == selectedIndex,
            onClick = remember(onSelect, index) { SeasonSelectAction(onSelect, index) },
        )
    }
}
