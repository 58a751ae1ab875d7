package net.draretec.tv.ui.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import net.draretec.tv.data.api.PlaybackEpisode

// Column content of the episodes panel: season chips and the episode list.
internal class EpisodesPanelContent(
    private val seasons: List<Int?>,
    private val season: MutableState<Int?>,
    private val focusPending: MutableState<Boolean>,
    private val listState: LazyListState,
    private val episodes: List<PlaybackEpisode>,
    private val playingId: Int?,
    private val first: Int,
    private val onPick: (PlaybackEpisode) -> Unit,
) : (ColumnScope, Composer, Int) -> Unit {
    /**
     * Hands the panel state straight to episodesColumn. season and focusPending are the caller's
     * own MutableState objects, so writes made there reach the caller.
     */
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) = episodesColumn(seasons, season, focusPending, listState, episodes, playingId, first, onPick, scope, composer, changed)
}
