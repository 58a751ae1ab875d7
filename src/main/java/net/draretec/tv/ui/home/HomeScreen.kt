/*
 * Renders the home screen. It builds a view model from the shared container, reloads when the
 * sign-in token changes and whenever the screen starts, and switches between loading, failure and
 * ready views. When ready, HomeRows turns the Home data into rows with toRows and tracks the
 * focused card by a "rowId/slug" key. That focused card drives the Backdrop and Preview layered
 * above a scrolling LazyColumn of CardRows. The same key goes out through onOpen and comes back as
 * restoreKey, so the matching card can reclaim focus when the screen returns; onRestored is handed
 * to focusOnAppear for that card.
 */
package net.draretec.tv.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import net.draretec.tv.LocalContainer
import net.draretec.tv.data.api.Home
import net.draretec.tv.ui.Load
import net.draretec.tv.ui.components.Backdrop
import net.draretec.tv.ui.components.CardRow
import net.draretec.tv.ui.components.EmButton
import net.draretec.tv.ui.components.LoadingBox
import net.draretec.tv.ui.components.MessageBox
import net.draretec.tv.ui.components.MetaLine
import net.draretec.tv.ui.components.PosterCard
import net.draretec.tv.ui.components.focusOnAppear
import net.draretec.tv.ui.components.metaParts
import net.draretec.tv.ui.components.PinFocused
import net.draretec.tv.ui.main.FIRST_CARD
import net.draretec.tv.ui.theme.EmColors
import net.draretec.tv.ui.theme.EmSizes

/**
 * Home: a scrollable stack of horizontal poster rows, each with its own heading, under a
 * backdrop and a small title/meta preview of the focused card.
 */
@Composable
fun HomeScreen(
    restoreKey: String?,
    onRestored: () -> Unit,
    onOpen: (scrollKey: String, slug: String) -> Unit,
) {
    val container = LocalContainer.current
    // viewModel returns the instance already held by the current owner, so the factory and its
    // captured container.api are used only when the model is first created.
    val model: HomeViewModel = viewModel(
        factory = viewModelFactory { initializer { HomeViewModel(container.api) } },
    )
    val state by model.state.collectAsStateWithLifecycle()
    // The token value itself is never read; collecting it only gives LaunchedEffect a key, so
    // signing in or out restarts the load.
    val token by container.session.token.collectAsStateWithLifecycle()

    // Load whenever the sign-in token changes, and again each time the screen starts.
    LaunchedEffect(token) { model.load() }
    LifecycleEventEffect(Lifecycle.Event.ON_START) { model.load() }

    when (val s = state) {
        Load.Loading -> LoadingBox()
        is Load.Failed -> MessageBox("Couldn't load DrareTec", body = s.message) {
            // focusOnAppear puts remote focus on the retry button as soon as the failure message
            // shows, so one press reruns load.
            EmButton("Try again", model::load, modifier = focusOnAppear())
        }
        is Load.Ready -> HomeRows(s.value, restoreKey, onRestored, onOpen)
    }
}

@Composable
private fun HomeRows(
    home: Home,
    restoreKey: String?,
    onRestored: () -> Unit,
    onOpen: (scrollKey: String, slug: String) -> Unit,
) {
    // Only the poster rows scroll; the preview is a separate, fixed layer above them.
    val rows = remember(home) { home.toRows() }
    // Not keyed on home, so the last focused key survives a reload; while it is null the preview
    // uses the fallback below.
    var focusedKey by remember { mutableStateOf<String?>(null) }
    // Empty when continueWatching is empty and every server row has no items, because toRows drops
    // empty rows.
    if (rows.isEmpty()) {
        MessageBox("Nothing to show yet")
        return
    }

    // The preview tracks the focused card; with no matching card it falls back to the first
    // hero title, or else the first card of the first row.
    val focused = remember(rows, focusedKey) {
        // The row id is part of the match, so the same title in two rows stays distinct; for
        // example, with focusedKey "trending/dune", the trending copy is picked rather than the
        // continue copy that carries progress and a note.
        rows.flatMap { row -> row.items.map { row.id to it } }
            .find { (rowId, item) -> "$rowId/${item.card.slug}" == focusedKey }?.second
            ?: home.hero.firstOrNull()?.let { RowItem(it) }
            ?: rows.first().items.first()
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The height is RowsTop + 40dp = 302dp, so the image runs 40dp down behind the first
        // poster row.
        Backdrop(
            focused.card.backdrop,
            Modifier.fillMaxWidth().height(RowsTop + 40.dp),
        )
        Preview(focused)
        PinFocused(34.dp) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(top = RowsTop),
                contentPadding = PaddingValues(bottom = EmSizes.bottom),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // LazyColumn keys must be unique, so server row ids must not repeat or equal
                // "continue", the id toRows gives the continue row.
                items(rows, key = { it.id }) { row ->
                    CardRow(title = row.title, items = row.items, key = { it.card.slug }) { item ->
                        val key = "${row.id}/${item.card.slug}"
                        // A card takes focus when it matches restoreKey, or when restoreKey asks
                        // for the very first card of the first row.
                        val claimsFocus = key == restoreKey ||
                            (restoreKey == FIRST_CARD && row === rows.first() && item === row.items.first())
                        // Focusing a card updates focusedKey, which recomputes focused and so
                        // swaps both the backdrop and the preview.
                        PosterCard(
                            item.card,
                            onClick = { onOpen(key, item.card.slug) },
                            modifier = Modifier
                                .size(EmSizes.posterWidth, EmSizes.posterHeight)
                                .then(focusOnAppear(claimsFocus, onRestored)),
                            onFocus = { focusedKey = key },
                            progress = item.progress,
                        )
                    }
                }
            }
        }
    }
}

/** The little title/meta (+ note + synopsis) block over the backdrop of whatever is focused. */
@Composable
private fun Preview(item: RowItem) {
    Column(
        modifier = Modifier.padding(start = EmSizes.side, top = EmSizes.navHeight + 8.dp)
            .width(430.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            item.card.title,
            style = MaterialTheme.typography.headlineMedium,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        MetaLine(item.card.imdbScore, item.card.metaParts())
        // The note appears only on continue-row items; server-row items are built without one.
        item.note?.let {
            Text(
                it,
                style = MaterialTheme.typography.labelLarge,
                color = EmColors.red,
                fontWeight = FontWeight.Bold,
            )
        }
        // A null plot renders as empty text. The plot drops to 2 lines when a note is shown, which
        // keeps the block clear of the rows at RowsTop.
        Text(
            item.card.plot.orEmpty(),
            style = MaterialTheme.typography.bodyMedium,
            color = EmColors.text,
            maxLines = if (item.note != null) 2 else 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Where the poster rows start, below the nav and the preview block. */
private val RowsTop = 262.dp

/**
 * The continue row always comes first when present, then server rows in their given order;
 * distinctBy keeps the first occurrence of each slug, since CardRow keys items by slug.
 */
private fun Home.toRows(): List<HomeRow> = buildList {
    if (continueWatching.isNotEmpty()) {
        // Progress is null for up-next items and otherwise percent, defaulting to 0. The note
        // joins "Up next" and the episode label, giving for example "Up next  ·  L" for label L;
        // with neither part it reads "Continue watching".
        add(
            HomeRow(
                "continue",
                "Continue watching",
                continueWatching.distinctBy { it.title.slug }.map { item ->
                    RowItem(
                        item.title,
                        progress = if (item.upNext) null else item.percent ?: 0,
                        note = listOfNotNull(
                            "Up next".takeIf { item.upNext },
                            item.episode?.label,
                        ).joinToString("  ·  ").ifEmpty { "Continue watching" },
                    )
                },
            ),
        )
    }
    // Server rows with no items are skipped, so every HomeRow has at least one item and
    // rows.first().items.first() in HomeRows cannot fail.
    rows.forEach { row ->
        if (row.items.isNotEmpty()) {
            add(HomeRow(row.id, row.title, row.items.distinctBy { it.slug }.map(::RowItem)))
        }
    }
}
