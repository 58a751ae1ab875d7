package net.draretec.tv.ui.details

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.draretec.tv.data.api.Season
import net.draretec.tv.data.api.TitleDetails
import net.draretec.tv.data.api.TitleResponse

// Content of the details list; passes its captured values on to detailsList.
internal class DetailsListContent(
    private val season: Season,
    private val items: List<Season>,
    private val response: TitleResponse,
    private val details: TitleDetails,
    private val onBack: () -> Unit,
    private val onSeasonSelect: (Int) -> Unit,
    private val onFavorite: () -> Unit,
    private val expandedState: MutableState<Boolean>,
    private val selectedTabState: MutableState<Boolean>,
    private val selectedSeasonIndex: MutableIntState,
    private val episodeFilter: MutableState<String>,
    private val onEpisodeSelect: (Int) -> Unit,
) : (LazyListScope) -> Unit {

    /**
     * Passes the state holders themselves, not their values, so detailsList can both read and
     * change expansion, tab, season index and episode filter.
     */
    override fun invoke(scope: LazyListScope) {
        with(scope) {
            detailsList(
                season = season,
                items = items,
                response = response,
                details = details,
                expandedState = expandedState,
                selectedTabState = selectedTabState,
                selectedSeasonIndex = selectedSeasonIndex,
                episodeFilter = episodeFilter,
                onBack = onBack,
                onSeasonSelect = onSeasonSelect,
                onFavorite = onFavorite,
                onEpisodeSelect = onEpisodeSelect,
            )
        }
    }
}
