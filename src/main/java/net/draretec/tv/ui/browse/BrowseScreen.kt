/*
 * Renders a paged catalog for one content type. BrowseScreen gets a BrowseViewModel, collects its
 * state and passes the items, paging and focus restoration to PosterGrid. The grid's header shows
 * the heading and a genre row whose choice goes back to the view model. The footer reads the same
 * state to show a loading, error or empty status. Load-more and retry both call loadMore.
 */
package net.draretec.tv.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import net.draretec.tv.LocalContainer
import net.draretec.tv.data.api.Genre
import net.draretec.tv.ui.components.Chip
import net.draretec.tv.ui.components.EmButton
import net.draretec.tv.ui.components.PosterGrid
import net.draretec.tv.ui.components.Spinner
import net.draretec.tv.ui.theme.EmColors
import net.draretec.tv.ui.theme.EmSizes

/**
 * Browse a full catalog of the given [type]. A poster grid with an optional
 * genre filter and load-more paging, driven by [BrowseViewModel].
 */
@Composable
fun BrowseScreen(
    type: String,
    heading: String,
    /** Focus key being restored, or null. */
    restoreKey: String?,
    onRestored: () -> Unit,
    onOpen: (String, String) -> Unit,
) {
    val container = LocalContainer.current
    // The key includes the type, so each catalog type gets its own view model instance and paging
    // state. The factory captures the container's api and the type for the first creation only.
    val viewModel: BrowseViewModel = viewModel(
        key = "browse-$type",
        factory = viewModelFactory { initializer { BrowseViewModel(container.api, type) } },
    )
    // Collecting with the lifecycle stops updates while the screen is not at least started, and
    // each new state recomposes the grid, header and footer.
    val state by viewModel.state.collectAsStateWithLifecycle()

    PosterGrid(
        items = state.items,
        onOpen = { item -> onOpen(item.slug, item.slug) },
        modifier = Modifier
            .fillMaxSize()
            .padding(top = EmSizes.navHeight),
        restoreKey = restoreKey,
        onRestored = onRestored,
        onLoadMore = viewModel::loadMore,
        header = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = heading,
                    style = MaterialTheme.typography.headlineSmall,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
                // The filter row is left out entirely while the genre list is empty, for example
                // before any genres arrive.
                if (state.genres.isNotEmpty()) {
                    GenreFilter(
                        genres = state.genres,
                        selected = state.genre,
                        onSelect = viewModel::selectGenre,
                    )
                }
            }
        },
        footer = {
            Footer(state = state, onRetry = viewModel::loadMore)
        },
    )
}

/** Status under the grid — spinner while loading, retry on an error. */
@Composable
private fun Footer(state: BrowseViewModel.State, onRetry: () -> Unit) {
    // Copying the error into a local lets the compiler smart-cast it to non-null in the error
    // branch below.
    val error = state.error
    // Branch order sets priority. Loading wins over an error, and an error wins over an empty
    // list, so an empty list that failed to load shows the message and retry, not "Nothing here
    // yet." When nothing matches, the footer renders nothing.
    when {
        state.loading -> Spinner()
        error != null -> Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(text = error, color = EmColors.muted)
            EmButton(text = "Try again", onClick = onRetry)
        }
        state.items.isEmpty() -> Text(
            text = "Nothing here yet.",
            color = EmColors.muted,
        )
    }
}

/** "All" plus the catalog's genres in a horizontal row; selecting scopes the filter. */
@Composable
private fun GenreFilter(
    genres: List<Genre>,
    selected: String?,
    onSelect: (String?) -> Unit,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A null selection means no genre filter, so "All" is highlighted exactly when selected is
        // null and clicking it clears the filter.
        item(key = "#all") {
            Chip(label = "All", selected = selected == null, onClick = { onSelect(null) })
        }
        // Genres are keyed by slug, so slugs must be unique within the list, and selection is
        // matched on slug, not on display name.
        items(genres, key = { it.slug }) { genre ->
            Chip(
                label = genre.name,
                selected = genre.slug == selected,
                onClick = { onSelect(genre.slug) },
            )
        }
    }
}
