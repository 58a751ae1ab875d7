/*
 * Renders a season chip for one lazy list entry, labelled with its season number, or "Other" for
 * the null entry. The chip whose number equals the selected season is shown as selected and
 * carries the shownSeason focus requester. Clicking it runs EpisodesSeasonClick, which is
 * remembered per number.
 */
package net.draretec.tv.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import net.draretec.tv.ui.components.Chip

internal class EpisodeSeasonItem(
    private val items: List<Int?>,
    private val shownSeason: FocusRequester,
    private val season: MutableState<Int?>,
    private val focusPending: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val number = items[index]
        // A null season value matches the null entry, so in that case the "Other" chip is the
        // selected one.
        Chip(label = if (number != null) {
            "Season $number"
        } else {
            "Other"
        }, selected = number == season.value, modifier = if (number == season.value) {
            // Only the selected chip carries the requester, so a request on shownSeason lands on
            // it.
            Modifier.focusRequester(shownSeason)
        } else {
            Modifier
        }, onClick = remember(number) { EpisodesSeasonClick(number, focusPending, season) })
    }
}
