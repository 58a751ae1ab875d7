package net.draretec.tv.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

import coil3.compose.AsyncImage

import net.draretec.tv.data.api.TitleCard
import net.draretec.tv.ui.typeLabel
import net.draretec.tv.ui.theme.EmColors
import net.draretec.tv.ui.theme.EmSizes

private val CardShape = RoundedCornerShape(6.dp)

/** A title card with an optional bottom progress strip. */
@Composable
fun PosterCard(
    card: TitleCard,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onFocus: () -> Unit = {},
    progress: Int? = null,
) {
    // Every state uses the same colours, so focus shows only through the scale and the white
    // border.
    Surface(
        onClick = onClick,
        modifier = modifier.onFocusChanged { if (it.isFocused) onFocus() },
        shape = ClickableSurfaceDefaults.shape(CardShape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = EmColors.surface,
            contentColor = EmColors.muted,
            focusedContainerColor = EmColors.surface,
            focusedContentColor = EmColors.muted,
            pressedContainerColor = EmColors.surface,
            pressedContentColor = EmColors.muted,
        ),
        // Scale-up with a crisp white ring on focus.
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.08f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(2.dp, Color.White),
                shape = CardShape,
            ),
        ),
    ) {
        Text(
            text = card.title,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 4,
            modifier = Modifier.align(Alignment.Center).padding(8.dp),
        )
        // Drawn after the title so the image covers it. The title stays visible when poster is
        // null.
        card.poster?.let { poster ->
            AsyncImage(
                model = poster,
                contentDescription = card.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Last child, so the strip sits above the poster image.
        if (progress != null) {
            ProgressBar(progress)
        }
    }
}

/** Thin strip along the bottom edge; [progress] is a percentage. */
@Composable
fun BoxScope.ProgressBar(progress: Int) {
    Box(
        Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp)
            .background(Color(0xB3000000)),
    ) {
        Box(
            Modifier.fillMaxHeight()
                .fillMaxWidth(progress.coerceIn(0, 100) / 100f)
                .background(EmColors.red),
        )
    }
}

/** Reusable horizontal shelf with a title. */
@Composable
fun <T> CardRow(
    title: String,
    items: List<T>,
    key: (T) -> Any,
    modifier: Modifier = Modifier,
    card: @Composable (T) -> Unit,
) {
    Column(modifier) {
        Text(
            title,
            color = EmColors.text,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(start = EmSizes.side),
        )
        PinFocused(EmSizes.side) {
            // The row's side padding matches the title's start padding, so the first card lines up
            // under the title.
            LazyRow(
                modifier = Modifier.keepHorizontalFocus(),
                contentPadding = PaddingValues(horizontal = EmSizes.side, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The key must be unique for each item in the list.
                items(items, key = key) { card(it) }
            }
        }
    }
}

/**
 * A paginated TitleCard grid ([LazyVerticalGrid]).
 *
 *  * [onLoadMore] is called when scrolling near the end of the loaded
 *    [items]; the host appends the next page (infinite scroll).
 *  * The card whose slug is [restoreKey] takes focus when it appears, then
 *    [onRestored] is called.
 *  * [header] / [footer] render as full-width grid items at the top / end.
 *  * [onFocus] fires when any card takes focus.
 */
@Composable
fun PosterGrid(
    items: List<TitleCard>,
    onOpen: (TitleCard) -> Unit,
    modifier: Modifier = Modifier,
    columns: Int = 6,
    contentPadding: PaddingValues =
        PaddingValues(start = EmSizes.side, top = 12.dp, end = EmSizes.side, bottom = EmSizes.bottom),
    label: String? = null,
    onFocus: () -> Unit = {},
    onLoadMore: () -> Unit = {},
    restoreKey: String? = null,
    onRestored: () -> Unit = {},
    header: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
) {
    val gridState = rememberLazyGridState()
    // remember the freshest callback without restarting the effect when the
    // caller re-creates it (keeps one collector per item count).
    val latestOnLoadMore = rememberUpdatedState(onLoadMore)
    LaunchedEffect(gridState, items.size) {
        // Restarted whenever items.size changes, so each appended page gets a fresh check. It can
        // fire again on later scrolls, so the host must ignore duplicate requests. A header counts
        // as index 0, which shifts every card's index up by one.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect(PosterGridNearEndCollector(items.size, columns, latestOnLoadMore))
    }
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        state = gridState,
        modifier = modifier,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // the header occupies the full width and scrolls with the grid.
        if (header != null) {
            // Spans maxLineSpan, so the header takes a whole row whatever the column count.
            item (span = { GridItemSpan(maxLineSpan) }, key = "#header") { header() }
        }
        // `key` keeps focus on the card across recompositions.
        items (items, key = { it.slug }) { card ->
            // Posters fill the column width at a 2:3 width-to-height ratio.
            PosterCard(
                card,
                remember(onOpen, card) { PosterGridOpenCard(onOpen, card) },
                Modifier.fillMaxWidth().aspectRatio(2f / 3f)
                    .then(focusOnAppear(card.slug == restoreKey, onRestored)),
                onFocus = onFocus,
            )
        }
        // full-width footer after the last row.
        if (footer != null) {
            item (span = { GridItemSpan(maxLineSpan) }, key = "#footer") {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { footer() }
            }
        }
    }
}

/** Backdrop image that crossfades when its url changes, with left and bottom fades. */
@Composable
fun Backdrop(backdrop: String?, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // The image spans the right 68% of the box, so its left edge sits at 0.32 of the width.
        // That is where the horizontal gradient stops being opaque, which hides the seam.
        Crossfade(
            targetState = backdrop,
            modifier = Modifier.fillMaxHeight().fillMaxWidth(0.68f).align(Alignment.TopEnd),
            label = "backdrop",
        ) { url -> BackdropContent(backdrop = url) }
        // Opaque-at-left → transparent-at-right
        Box(
            Modifier.matchParentSize().background(
                Brush.horizontalGradient(0f to EmColors.background, 0.32f to EmColors.background, 0.75f to Color.Transparent),
            ),
        )
        // Bottom Fade
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(0.55f to Color.Transparent, 1f to EmColors.background),
            ),
        )
    }
}

/** The image cropped from the top over the whole container; nothing when there is no URL. */
@Composable
private fun BackdropContent(backdrop: String?) {
    if (backdrop != null) {
        AsyncImage(
            model = backdrop,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            alignment = Alignment.TopCenter,
            contentScale = ContentScale.Crop,
        )
    }
}

/** "IMDb · year · TYPE · genres" line. */
@Composable
fun MetaLine(rating: Double?, parts: List<String>, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // IMDb label in green
        if (rating != null) {
            Text(
                "IMDb ${"%.1f".format(rating)}",
                color = EmColors.green,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
            )
        }
        // Blank parts are dropped so no doubled separators appear. For example, metaParts yields
        // an empty genres string when a card has no genres.
        Text(
            parts.filter { it.isNotBlank() }.joinToString("  ·  "),
            color = EmColors.muted,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Build the meta parts for a card (year · type · genres). */
fun TitleCard.metaParts(): List<String> =
    listOfNotNull(year?.toString(), typeLabel(type), genres.take(3).joinToString(", "))
