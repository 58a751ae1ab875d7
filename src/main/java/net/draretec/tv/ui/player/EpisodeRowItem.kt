/*
 * Renders one episode row for a lazy list index: it looks up the episode, marks it as playing when
 * its id equals playingId, and wires up the focus and click handlers. Both handlers are remembered
 * so recomposition reuses the same instances, and the pick handler is rebuilt only when onPick or
 * the episode changes.
 */
package net.draretec.tv.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import net.draretec.tv.data.api.PlaybackEpisode
import net.draretec.tv.ui.components.focusOnAppear

// Only the row at `first` asks for focus, and only while focus is pending.
internal class EpisodeRowItem(
    private val items: List<PlaybackEpisode>,
    private val playingId: Int?,
    private val first: Int,
    private val onPick: (PlaybackEpisode) -> Unit,
    private val focusPending: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val episode = items[index]
        // focusPending is read on each recomposition, so once EpisodeFocusReset clears it, even
        // the row at first passes false.
        EpisodeRow(episode, playingId == episode.id, modifier = focusOnAppear(focusPending.value && index == first, done = remember { EpisodeFocusReset(focusPending) }), onClick = remember(
            onPick,
            episode,
        ) { EpisodePick(onPick, episode) })
    }
}
