/*
 * Side panels shown over the player for TV: an episode picker grouped by season, and a picker for
 * quality and source. Both panels draw inside SidePanel, a drawer docked to the right over a
 * gradient scrim, and their rows are PanelRow tiles that fill white on focus and show a red rail
 * when selected. Data comes in as lists plus the current selection, and choices leave only through
 * the onPick, onQuality and onSource callbacks, so the caller owns playback state. focusOnAppear
 * marks which row should take focus when a panel opens, usually the current episode, quality or
 * source.
 */
package net.draretec.tv.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import net.draretec.tv.data.api.PlaybackEpisode
import net.draretec.tv.data.api.Source
import net.draretec.tv.ui.components.Chip
import net.draretec.tv.ui.components.PinFocused
import net.draretec.tv.ui.components.focusOnAppear
import net.draretec.tv.ui.components.keepHorizontalFocus
import net.draretec.tv.ui.theme.EmColors
import net.draretec.tv.ui.theme.EmSizes

// Lazy-list key used for episodes that have no season.
private const val NO_SEASON = -1

// ── episodes ────────────────────────────────────────────────────────────────

@Composable
fun EpisodesPanel(
    episodes: List<PlaybackEpisode>,
    currentEpisodeId: Int?,
    onPick: (PlaybackEpisode) -> Unit,
) {
    // groupBy keeps the order in which seasons first appear, so the season chips follow the order
    // of the episode list; episodes with a null season form their own group under the null key.
    val seasons = remember(episodes) { episodes.groupBy { it.season } }
    val seasonKeys = remember(seasons) { seasons.keys.toList() }
    // This is null when currentEpisodeId is null or matches no episode, and the season choice
    // below then falls back to the first group.
    val currentEpisode = remember(episodes, currentEpisodeId) {
        episodes.firstOrNull { it.id == currentEpisodeId }
    }

    // This state is remembered without keys, so it is set only once while the panel stays
    // composed; later changes to episodes or currentEpisodeId do not move it. With an empty
    // episode list it starts as null and the list stays empty.
    var activeSeason by remember {
        mutableStateOf(if (currentEpisode != null) currentEpisode.season else seasonKeys.firstOrNull())
    }
    // A lookup with a null activeSeason is valid, because the map can hold a null key for the
    // unnumbered group.
    val visibleEpisodes = seasons[activeSeason].orEmpty()
    // indexOfFirst returns -1 when the playing episode is not in this season, and the coercion
    // turns that into 0.
    val currentIndex = visibleEpisodes.indexOfFirst { it.id == currentEpisodeId }.coerceAtLeast(0)

    // This is keyed on activeSeason, so each season switch builds a fresh scroll state. Opening
    // with the current episode at index 5 starts at index 3, which leaves two rows visible above
    // it. A season without the current episode opens at the top.
    val episodesState = remember(activeSeason) {
        LazyListState(firstVisibleItemIndex = (currentIndex - 2).coerceAtLeast(0))
    }
    // Whether the current episode should grab focus when its row appears; cleared once it has.
    var focusCurrent by remember { mutableStateOf(true) }

    SidePanel(title = "Episodes", width = 400.dp) {
        // The chip row appears only when there are at least two groups, counting the unnumbered
        // group.
        if (seasonKeys.size > 1) {
            // The initial index counts only when this state is first created; later season clicks
            // do not scroll the chip row.
            val seasonsState = rememberLazyListState(
                initialFirstVisibleItemIndex = seasonKeys.indexOf(activeSeason).coerceAtLeast(0),
            )
            val seasonsFocus = remember { FocusRequester() }
            LazyRow(
                modifier = Modifier
                    .focusProperties {
                        // When focus moves into the chip row, it goes to the selected chip only if
                        // that chip's key is among the items laid out right now. If it is not laid
                        // out, the default focus search picks a target, so focus is never sent to
                        // a requester whose chip is not composed.
                        enter = {
                            val visible = seasonsState.layoutInfo.visibleItemsInfo
                            val target = activeSeason ?: NO_SEASON
                            if (visible.isEmpty() || visible.none { it.key == target }) {
                                FocusRequester.Default
                            } else {
                                seasonsFocus
                            }
                        }
                    }
                    .keepHorizontalFocus(),
                state = seasonsState,
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Lazy keys cannot be null, so the unnumbered group uses NO_SEASON. The enter
                // check maps activeSeason the same way, so that its target can match this key.
                items(count = seasonKeys.size, key = { seasonKeys[it] ?: NO_SEASON }) { index ->
                    val number = seasonKeys[index]
                    // Only the selected chip is attached to seasonsFocus. A click switches the
                    // season and clears focusCurrent, so the new season's list does not pull focus
                    // away from the chip row.
                    val selected = number == activeSeason
                    Chip(
                        label = if (number != null) "S$number" else "Other",
                        selected = selected,
                        onClick = {
                            activeSeason = number
                            focusCurrent = false
                        },
                        modifier = if (selected) Modifier.focusRequester(seasonsFocus) else Modifier,
                    )
                }
            }
        }

        PinFocused(104.dp) {
            LazyColumn(
                state = episodesState,
                contentPadding = PaddingValues(start = 12.dp, top = 6.dp, end = 12.dp, bottom = EmSizes.bottom),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Keys are episode ids, and Compose lazy lists reject duplicate keys within one
                // list. If the current episode was not found, currentIndex is 0, so the first row
                // of the opening season is the one marked to take focus.
                itemsIndexed(
                    items = visibleEpisodes,
                    key = { _, episode -> episode.id },
                ) { index, episode ->
                    EpisodeRow(
                        episode = episode,
                        playing = episode.id == currentEpisodeId,
                        onClick = { onPick(episode) },
                        modifier = focusOnAppear(focusCurrent && index == currentIndex) { focusCurrent = false },
                    )
                }
            }
        }
    }
}

/**
 * Draws the episode number in a fixed 26 dp column, then the title and an optional caption in the
 * remaining width. A null or blank name falls back to "Episode N".
 */
@Composable
internal fun EpisodeRow(
    episode: PlaybackEpisode,
    playing: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    PanelRow(selected = playing, onClick = onClick, modifier = modifier) {
        Text(
            text = episode.number.toString(),
            style = MaterialTheme.typography.labelLarge,
            color = LocalContentColor.current.copy(alpha = 0.6f),
            modifier = Modifier.width(26.dp),
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = episode.name?.takeIf { it.isNotBlank() } ?: "Episode ${episode.number}",
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The caption is chosen in order of precedence: playing wins over watched, and watched
            // wins over progress. An unfinished episode at 40 percent shows "40% watched", while a
            // null or 0 percent shows no caption line at all.
            val caption = when {
                playing -> "Now playing"
                episode.completed -> "Watched"
                (episode.percent ?: 0) > 0 -> "${episode.percent}% watched"
                else -> null
            }
            if (caption != null) {
                Text(
                    text = caption,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (playing) EmColors.red else LocalContentColor.current.copy(alpha = 0.6f),
                    maxLines = 1,
                )
            }
        }
    }
}

// ── quality & server ────────────────────────────────────────────────────────

@Composable
fun QualityPanel(
    qualities: List<VideoQuality>,
    preferredQuality: VideoQuality?,
    activeHeight: Int,
    sources: List<Source>,
    activeSource: Int,
    onQuality: (VideoQuality?) -> Unit,
    onSource: (Int) -> Unit,
) {
    // A null preferredQuality means "Auto". Only then, and only when activeHeight is positive,
    // does the Auto row show the height now playing as its caption.
    SidePanel(title = "Quality", width = 330.dp) {
        LazyColumn(
            contentPadding = PaddingValues(start = 12.dp, top = 6.dp, end = 12.dp, bottom = EmSizes.bottom),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            item(key = "auto") {
                ChoiceRow(
                    primary = "Auto",
                    caption = if (preferredQuality == null && activeHeight > 0) qualityLabel(activeHeight) else null,
                    selected = preferredQuality == null,
                    onClick = { onQuality(null) },
                    modifier = focusOnAppear(preferredQuality == null),
                )
            }
            // Separate quality rows are offered only for two or more qualities; otherwise a
            // one-line note replaces them. Keys are built from labels, so two qualities with the
            // same label would clash.
            if (qualities.size > 1) {
                items(count = qualities.size, key = { "quality/${qualities[it].label}" }) { index ->
                    val item = qualities[index]
                    ChoiceRow(
                        primary = item.label,
                        caption = null,
                        selected = item == preferredQuality,
                        onClick = { onQuality(item) },
                        modifier = focusOnAppear(item == preferredQuality),
                    )
                }
            } else {
                item(key = "single") {
                    Text(
                        text = "This stream offers one quality.",
                        style = MaterialTheme.typography.labelMedium,
                        color = EmColors.muted,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }

            // The source section is shown only when there is a choice. Rows are keyed and selected
            // by list position, so an activeSource outside the range marks no row and gives no row
            // initial focus. A blank label falls back to a 1-based "Source n".
            if (sources.size > 1) {
                item(key = "servers") {
                    Text(
                        text = "Sources",
                        style = MaterialTheme.typography.labelLarge,
                        color = EmColors.muted,
                        modifier = Modifier.padding(start = 12.dp, top = 14.dp, bottom = 4.dp),
                    )
                }
                itemsIndexed(sources, key = { index, _ -> "server/$index" }) { index, source ->
                    ChoiceRow(
                        primary = source.label.takeIf { it.isNotBlank() } ?: "Source ${index + 1}",
                        caption = null,
                        selected = index == activeSource,
                        onClick = { onSource(index) },
                        modifier = focusOnAppear(index == activeSource),
                    )
                }
            }
        }
    }
}

/**
 * The primary text takes all the width left over through its weight, and the optional caption
 * stays at the trailing end without being squeezed.
 */
@Composable
internal fun ChoiceRow(
    primary: String,
    caption: String?,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    PanelRow(selected = selected, onClick = onClick, modifier = modifier) {
        Text(
            text = primary,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        if (caption != null) {
            Text(
                text = caption,
                style = MaterialTheme.typography.labelMedium,
                color = LocalContentColor.current.copy(alpha = 0.6f),
                maxLines = 1,
            )
        }
    }
}

// ── shell ───────────────────────────────────────────────────────────────────

/** A side drawer docked to the right edge: both panels share this frame. */
@Composable
private fun SidePanel(
    title: String,
    width: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Scrim that darkens toward the right edge, behind the drawer.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.horizontalGradient(
                    0.25f to Color.Transparent,
                    1f to Color(0xB3000000),
                ),
            ),
    ) {
        // The drawer keeps a fixed width against the right edge at full height, while the scrim
        // shows through on the left. focusGroup gathers the drawer's rows into one focus group.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .width(width)
                .background(Color(0xF2141414))
                .padding(top = EmSizes.bottom)
                .focusGroup(),
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 24.dp, bottom = 8.dp),
            )
            // Content comes after the title in the same Column, so each panel's lists scroll below
            // a fixed heading.
            content()
        }
    }
}

/**
 * A selectable panel row: elevated tile with a red rail when current, white
 * focus fill.
 */
@Composable
private fun PanelRow(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // A focusedScale of 1 stops tiles from growing on focus, so rows packed 4 dp apart do not
    // overlap. The raised fill marks the selected row only while it is unfocused, because focus
    // always turns the tile white with black content.
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(4.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) EmColors.raised else Color.Transparent,
            contentColor = EmColors.text,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
            pressedContainerColor = EmColors.text,
            pressedContentColor = Color.Black,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.padding(start = 8.dp, top = 10.dp, end = 14.dp, bottom = 10.dp),
        ) {
            // The rail is always laid out and only turns transparent when the row is not selected,
            // so content lines up the same in selected and other rows.
            Box(
                modifier = Modifier
                    .size(width = 3.dp, height = 22.dp)
                    .background(
                        color = if (selected) EmColors.red else Color.Transparent,
                        shape = RoundedCornerShape(2.dp),
                    ),
            )
            // The caller's content follows the rail inside the same Row, with 10 dp between each
            // child.
            content()
        }
    }
}
