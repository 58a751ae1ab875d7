/*
 * Shows one title's detail page for a TV remote. DetailsScreen gets a DetailsViewModel for the
 * slug and loads it on entry and whenever the session token changes. It then shows a spinner, an
 * error box with a retry button, or the Details layout. Details stacks a backdrop under a
 * LazyColumn of rows: the about block, an optional season picker, the episode row, comments and
 * related titles. The state fields awaiting and followKey decide which single element takes focus
 * when the page appears: the Play or My List button on a fresh visit, or the card opened last when
 * the user comes back. The helpers seasonName, playLabel and metaParts build the text for these
 * rows.
 */
package net.draretec.tv.ui.details

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import kotlinx.coroutines.delay
import net.draretec.tv.LocalContainer
import net.draretec.tv.data.api.Comment
import net.draretec.tv.data.api.Episode
import net.draretec.tv.data.api.Season
import net.draretec.tv.data.api.TitleDetails
import net.draretec.tv.data.api.TitleResponse
import net.draretec.tv.data.api.WatchItem
import net.draretec.tv.ui.Load
import net.draretec.tv.ui.formatDuration
import net.draretec.tv.ui.typeLabel
import net.draretec.tv.ui.components.Backdrop
import net.draretec.tv.ui.components.CardRow
import net.draretec.tv.ui.components.EmButton
import net.draretec.tv.ui.components.LoadingBox
import net.draretec.tv.ui.components.MessageBox
import net.draretec.tv.ui.components.MetaLine
import net.draretec.tv.ui.components.PosterCard
import net.draretec.tv.ui.components.ProgressBar
import net.draretec.tv.ui.components.QrCode
import net.draretec.tv.ui.components.PinFocused
import net.draretec.tv.ui.components.focusOnAppear
import net.draretec.tv.ui.theme.EmColors
import net.draretec.tv.ui.theme.EmSizes

/**
 * Title details: backdrop behind, the about section with an optional download code, seasons and episodes,
 * then comments and related titles, all in one scrolling list.
 */
@Composable
fun DetailsScreen(
    slug: String,
    onPlay: (Int?) -> Unit,
    onOpenTitle: (String) -> Unit,
    onSignIn: () -> Unit,
    onBack: () -> Unit,
) {
    val container = LocalContainer.current
    // The viewModel initializer runs only when the current ViewModelStoreOwner has no
    // DetailsViewModel yet, so the api and slug are captured once for that owner.
    val model: DetailsViewModel =
        viewModel { DetailsViewModel(container.api, slug) }
    val state by model.state.collectAsStateWithLifecycle()
    // The token is read here for two uses: it restarts the load effect below, and it decides
    // whether My List toggles the favorite or sends the user to sign in.
    val token by container.session.token.collectAsStateWithLifecycle()

    // Load on entry and again whenever the session token changes.
    LaunchedEffect(token) { model.load() }

    // Binding the state to s lets the branches smart-cast it, so the message of Failed and the
    // value of Ready can be read.
    when (val s = state) {
        Load.Loading -> LoadingBox()
        is Load.Failed -> MessageBox("Couldn't open this title", body = s.message) {
            // Retry calls the same load used on entry, and focusOnAppear puts the remote's focus
            // on this button.
            EmButton("Try again", onClick = model::load, modifier = focusOnAppear())
            EmButton("Back", onClick = onBack)
        }
        is Load.Ready -> Details(
            response = s.value,
            onPlay = onPlay,
            onFavorite = { if (token == null) onSignIn() else model.toggleFavorite() },
            onOpenTitle = onOpenTitle,
        )
    }
}

/**
 * Lays out a loaded title and manages the local season, comment-dialog and focus state. Every
 * season index here refers to the filtered seasons list, not to response.seasons.
 */
@Composable
private fun Details(
    response: TitleResponse,
    onPlay: (Int?) -> Unit,
    onFavorite: () -> Unit,
    onOpenTitle: (String) -> Unit,
) {
    val title = response.title
    // Seasons without episodes are dropped before any index is taken. For example, [S1 empty, S2
    // holding episode 7] becomes [S2], and S2 is index 0.
    val seasons = response.seasons.filter { it.episodes.isNotEmpty() }

    // Open on the season that holds the episode in progress.
    val resumeSeason = response.progress?.episode?.let { episode ->
        seasons.indexOfFirst { it.episodes.any { candidate -> candidate.id == episode.id } }.coerceAtLeast(0)
    } ?: 0
    // If the progress episode is in no kept season, indexOfFirst returns -1 and coerceAtLeast
    // turns it into 0. The saved choice is keyed on the season count and resumeSeason, so it falls
    // back to resumeSeason when either value changes after a reload.
    var focusSeason by rememberSaveable(seasons.size, resumeSeason) { mutableIntStateOf(resumeSeason) }
    // getOrNull returns null when no season has episodes, and that hides both the picker and the
    // episode row.
    val season = seasons.getOrNull(focusSeason)
    // The comment shown in a dialog.
    var selectedComment by remember { mutableStateOf<Comment?>(null) }
    // Key of the card last opened, so focus returns to it when the screen comes back.
    var followKey by rememberSaveable { mutableStateOf<String?>(null) }
    // True until the first focus was given or two seconds have passed.
    var awaiting by remember { mutableStateOf(true) }
    // The lambda is remembered so every focusOnAppear call gets the same instance. Clearing both
    // flags stops any element that appears later from taking focus.
    val markAwaited = remember { { awaiting = false; followKey = null } }
    // The effect runs once each time Details enters composition. After two seconds it ends all
    // focus claims, for example when the followed card is no longer in the list.
    LaunchedEffect(Unit) {
        delay(2_000)
        markAwaited()
    }

    // Children of the Box are drawn in order, so the list scrolls over the backdrop.
    Box(modifier = Modifier.fillMaxSize()) {
        // Titles without a backdrop use the large poster. The image fills a fixed 380dp strip at
        // the top.
        Backdrop(
            backdrop = title.backdrop ?: title.posterLarge,
            modifier = Modifier.fillMaxWidth().height(380.dp),
        )
        PinFocused(268.dp) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = 44.dp, bottom = EmSizes.bottom),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Each row has a fixed key so the LazyColumn keeps every row's identity when
                // optional rows come and go.
                item(key = "#about") {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(end = EmSizes.side),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The about block gets the focus claim only when no card is being
                        // followed. On a fresh visit its button takes focus, and on a return the
                        // matching card takes it instead.
                        About(
                            details = title,
                            progress = response.progress,
                            inFavorites = response.favorite,
                            modifier = focusOnAppear(awaiting && followKey == null, markAwaited),
                            onPlay = { onPlay(null) },
                            onFavorite = onFavorite,
                        )
                        // Titles that can't stream here get a code to their web page.
                        if (!title.stream) title.webUrl?.let { DownloadCode(it) }
                    }
                }
                if (season != null) {
                    // A picker is shown only when there is more than one season to choose from.
                    if (seasons.size > 1) {
                        item(key = "#seasons") {
                            SeasonPicker(seasons, focusSeason) { focusSeason = it }
                        }
                    }
                    // The row heading is the season name when there are several seasons, and
                    // "Episodes" otherwise.
                    item(key = "#episodes") {
                        CardRow(
                            seasonName(season).takeIf { seasons.size > 1 } ?: "Episodes",
                            season.episodes,
                            { it.id },
                        ) { episode ->
                            val key = "episode/${episode.id}"
                            // followKey is set before onPlay. awaiting uses plain remember, so it
                            // is true again when Details comes back into composition, while
                            // rememberSaveable restores followKey. Together they let the matching
                            // card claim focus once.
                            EpisodeCard(
                                episode = episode,
                                fallbackArt = title.backdrop,
                                onClick = { followKey = key; onPlay(episode.id) },
                                modifier = focusOnAppear(awaiting && followKey == key, markAwaited),
                            )
                        }
                    }
                }
                // The row is hidden when no comments are loaded, even if commentsCount is above
                // zero.
                if (response.comments.isNotEmpty()) {
                    item(key = "#comments") {
                        // The larger of the reported count and the loaded list.
                        val counted = maxOf(response.commentsCount, response.comments.size)
                        // For example, a reported count of 3 with 12 comments loaded shows
                        // "Comments (12)".
                        CardRow("Comments ($counted)", response.comments, { it.id }) { comment ->
                            CommentCard(comment, onClick = { selectedComment = comment })
                        }
                    }
                }
                // The slug is both each card's key and its focus key, which is why repeated slugs
                // are removed first.
                if (response.related.isNotEmpty()) {
                    item(key = "#related") {
                        // Drop related titles with a repeated slug.
                        val related = response.related.distinctBy { it.slug }
                        CardRow("More like this", related, { it.slug }) { card ->
                            val key = "title/${card.slug}"
                            // The size comes first, and the focus claim is chained after it with
                            // then.
                            PosterCard(
                                card = card,
                                modifier = Modifier
                                    .size(EmSizes.posterWidth, EmSizes.posterHeight)
                                    .then(focusOnAppear(awaiting && followKey == key, markAwaited)),
                                onClick = { followKey = key; onOpenTitle(card.slug) },
                            )
                        }
                    }
                }
            }
        }
    }
    // The dialog sits outside the Box and stays open while a comment is selected. Closing it
    // clears the selection. Plain remember means the selection is lost when Details leaves
    // composition.
    selectedComment?.let { comment ->
        CommentDialog(comment = comment, onClose = { selectedComment = null })
    }
}

/**
 * The modifier carries the focus claim and goes on exactly one button: Play when the title is
 * playable, and My List otherwise, so focus always has a target.
 */
@Composable
private fun About(
    details: TitleDetails,
    progress: WatchItem?,
    inFavorites: Boolean,
    modifier: Modifier,
    onPlay: () -> Unit,
    onFavorite: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(start = EmSizes.side).width(480.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Long titles stop at two lines with an ellipsis, so the layout height stays bounded.
        Text(
            details.title,
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
            color = Color.White,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The meta line pairs the IMDb score with the parts built by metaParts.
        MetaLine(details.imdbScore, metaParts(details))
        // A null plot becomes an empty Text, not a missing one.
        Text(
            details.plot ?: "",
            style = MaterialTheme.typography.bodyMedium,
            color = EmColors.text,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Credit("Genres", details.genres)
            // Cast entries without a name are skipped, and only the first five names are kept.
            Credit("Cast", details.cast.mapNotNull { it.name }.take(5))
            // Directors are used when any exist; otherwise the creators are used under the label
            // "Creator". At most three names are kept, and Credit draws nothing if the list is
            // empty.
            Credit(
                "Director".takeIf { details.directors.isNotEmpty() } ?: "Creator",
                (details.directors.ifEmpty { details.creators }).take(3),
            )
        }
        // Titles that can't be played show a red notice. comingSoon chooses which wording is used.
        if (!details.playable) {
            Text(
                if (details.comingSoon) "Coming soon" else "Not available to watch yet",
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                color = EmColors.red,
            )
        }
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (details.playable) {
                // The button text depends on watch progress; see playLabel.
                EmButton(playLabel(progress), onClick = onPlay, icon = Icons.Default.PlayArrow, modifier = modifier)
            }
            // When the Play button is absent, My List takes over the focus modifier.
            EmButton(
                "My List",
                onClick = onFavorite,
                icon = if (inFavorites) Icons.Default.Check else Icons.Default.Add,
                modifier = if (details.playable) Modifier else modifier,
            )
        }
    }
}

/** QR code to the title's web page, shown for titles that can't stream in the app. */
@Composable
private fun DownloadCode(url: String) {
    // The panel has a fixed 204dp width and a semi-transparent background, so the backdrop shows
    // faintly behind it.
    Column(
        modifier = Modifier
            .width(204.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(EmColors.background.copy(alpha = 0.85f))
            .padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The QR code encodes the web URL passed in.
        QrCode(url, modifier = Modifier.size(150.dp))
        Text(
            "Download on your phone",
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            color = Color.White,
        )
        Text(
            "This title can't be watched online. Scan the code to open its page and download it.",
            style = MaterialTheme.typography.bodySmall,
            color = EmColors.muted,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun Credit(label: String, values: List<String>) {
    // Empty lists draw nothing, so a missing credit leaves no label without values.
    if (values.isEmpty()) return
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("$label:", style = MaterialTheme.typography.bodySmall, color = EmColors.dim)
        // The values are joined on one line and cut off with an ellipsis when too long.
        Text(
            values.joinToString(", "),
            style = MaterialTheme.typography.bodySmall,
            color = EmColors.muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun SeasonPicker(seasons: List<Season>, selected: Int, onSelect: (Int) -> Unit) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = EmSizes.side, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Seasons are keyed by id. The index passed to onSelect is the position in the filtered
        // list, which matches focusSeason.
        itemsIndexed(seasons, key = { _, season -> season.id }) { index, season ->
            EmButton(
                seasonName(season),
                onClick = { onSelect(index) },
                selected = index == selected,
            )
        }
    }
}

/** Episode card: landscape art (episode still or backdrop) with a completion bar, then meta lines. */
@Composable
private fun EpisodeCard(
    episode: Episode,
    fallbackArt: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape is used for both the surface clip and the focus border, so the two outlines line
    // up.
    val shape = RoundedCornerShape(6.dp)
    Surface(
        onClick = onClick,
        modifier = modifier.width(196.dp),
        shape = ClickableSurfaceDefaults.shape(shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = EmColors.surface,
            contentColor = EmColors.text,
            focusedContainerColor = EmColors.raised,
            focusedContentColor = Color.White,
            pressedContainerColor = EmColors.raised,
            pressedContentColor = Color.White,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(BorderStroke(2.dp, Color.White), shape = shape),
        ),
    ) {
        Column(verticalArrangement = Arrangement.Top) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f),
            ) {
                // If an episode has no image of its own, the title backdrop is used. Crop fills
                // the 16:9 box.
                AsyncImage(
                    model = episode.image ?: fallbackArt,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
                // A completed episode shows a full bar. A started episode with no percent shows 5
                // so the bar is still visible; for example, position 120 with percent null gives
                // 5. An unstarted episode shows no bar.
                when {
                    episode.completed -> ProgressBar(100)
                    episode.position > 0 -> ProgressBar(episode.percent ?: 5)
                }
            }
            Column(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // A blank name falls back to the episode number alone.
                val name = episode.name?.takeIf { it.isNotBlank() }
                // Episode 3 named "Pilot" gives "3. Pilot". With a null or blank name it gives
                // "Episode 3".
                val heading = if (name != null) "${episode.number}. $name" else "Episode ${episode.number}"
                Text(heading, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The subtitle uses the first of these that applies: "Watched" when completed, the
                // formatted duration when known, and the episode label otherwise.
                Text(
                    if (episode.completed) "Watched" else episode.durationSeconds?.let(::formatDuration) ?: episode.label,
                    style = MaterialTheme.typography.labelSmall,
                    color = EmColors.muted,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Season label with name fallback, e.g. "Season 2" or the season's own name. */
internal fun seasonName(season: Season): String =
    season.name?.takeIf { it.isNotBlank() } ?: "Season ${season.number}"

/**
 * Picks the Play button text from the watch progress. No progress gives "Play". Progress on an
 * episode gives "Next episode" when completed, or "Resume" plus the episode label. Progress
 * without an episode gives "Play again" when completed, or "Resume".
 */
internal fun playLabel(progress: WatchItem?): String {
    val episode = progress?.episode
    return when {
        progress == null -> "Play"
        episode != null -> if (progress.completed) "Next episode" else "Resume ${episode.label}"
        progress.completed -> "Play again"
        else -> "Resume"
    }
}

/**
 * Builds the meta parts in order: years, type, age rating, duration and status. Each missing part
 * is skipped. comingSoon replaces airStatus as the status.
 */
internal fun metaParts(details: TitleDetails): List<String> = buildList {
    val years = when {
        details.year == null -> null
        // Year 2019 with yearEnd 2021 gives "2019 – 2021". A missing yearEnd, or one equal to
        // year, gives "2019".
        details.yearEnd != null && details.yearEnd != details.year -> "${details.year} \u2013 ${details.yearEnd}"
        else -> details.year.toString()
    }
    years?.let(::add)
    // typeLabel can return null, and then the type part is left out.
    typeLabel(details.type)?.let(::add)
    details.age?.takeIf { it.isNotBlank() }?.let(::add)
    // Durations of zero or less are skipped, so a zero length never shows as a formatted time.
    details.durationSeconds?.takeIf { it > 0 }?.let { add(formatDuration(it)) }
    (if (details.comingSoon) "Coming soon" else details.airStatus)?.let(::add)
}
