/*
 * Plays one title with media3: PlayerScreen turns the view model's state into a spinner, a
 * hand-off to the membership screen, a stopped box or the video, and Video owns one ExoPlayer per
 * playback. Video keeps its state in remembered holders that the player listener, the Android view
 * and its key handler read and write outside composition: the chosen source, position, seek hint,
 * open panel and failure. Effects register the listener, load the current source and poll the
 * position every 500 ms. Labels for the seek hint and the marker prompt sit over the video, and
 * the episodes or quality panel opens from the view's buttons.
 */
package net.draretec.tv.ui.player

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import net.draretec.tv.LocalContainer
import net.draretec.tv.data.PlayerSettings
import net.draretec.tv.data.api.Playback
import net.draretec.tv.data.api.ProgressRequest
import net.draretec.tv.data.api.Source
import net.draretec.tv.ui.components.EmButton
import net.draretec.tv.ui.components.LoadingBox
import net.draretec.tv.ui.components.MessageBox
import net.draretec.tv.ui.components.focusOnAppear
import net.draretec.tv.ui.theme.EmSizes

/** How long the seek hint stays after the last press. */
private const val HINT_MS = 1_500L

/**
 * Plays a title, or the episode [initialEpisode] of it. An account without a membership goes on to
 * [onSubscribe].
 */
@Composable
fun PlayerScreen(
    slug: String,
    initialEpisode: Int?,
    onSubscribe: () -> Unit,
    onClose: () -> Unit,
) {
    val container = LocalContainer.current
    // The factory runs only when no PlayerViewModel is stored for this screen yet, so slug and
    // initialEpisode are read at creation and later arguments reuse the existing model.
    val vm: PlayerViewModel = viewModel(
        factory = viewModelFactory {
            initializer { PlayerViewModel(container.api, slug, initialEpisode, container.appScope) }
        },
    )
    val state by vm.state.collectAsStateWithLifecycle()

    when (val s = state) {
        PlayerState.Loading -> LoadingBox()
        // LaunchedEffect(Unit) calls onSubscribe once while this branch stays composed; nothing is
        // drawn meanwhile.
        PlayerState.NeedsMembership -> LaunchedEffect(Unit) { onSubscribe() }
        is PlayerState.Stopped -> Stopped(s, vm, onClose)
        // Keyed, so another playback (say, the next episode, loaded between two frames) gets a new
        // player and a new view.
        is PlayerState.Ready -> key(s.playback) { Video(s.playback, vm, container.playerSettings, onClose) }
    }
}

@Composable
private fun Stopped(stop: PlayerState.Stopped, vm: PlayerViewModel, onClose: () -> Unit) {
    MessageBox(stop.title, body = stop.message) {
        // Retry is offered only when the failure may pass; when it is shown, Try again takes the
        // initial focus and Back does not.
        if (stop.canRetry) EmButton("Try again", onClick = RetryAction(vm), modifier = focusOnAppear())
        EmButton("Back", onClick = onClose, modifier = focusOnAppear(!stop.canRetry))
    }
}

/**
 * The video of one playback: the player view, the seek hint and the prompt over it, and the open
 * panel over those.
 */
@Composable
private fun Video(playback: Playback, vm: PlayerViewModel, settings: PlayerSettings, onClose: () -> Unit) {
    val context = LocalContext.current
    // Remembered without keys, so there is one player for the life of this Video; the key on
    // playback in PlayerScreen is what gives a new episode a new player.
    val exo = remember { ExoPlayer.Builder(context).build() }
    // Index into playback.sources; it starts at the first source and changes when the quality
    // panel picks another, which reloads at the current position.
    val sourceIndex = remember { mutableIntStateOf(0) }
    val failure = remember { mutableStateOf<String?>(null) }
    val qualities = remember { mutableStateOf(emptyList<VideoQuality>()) }
    val chosenQuality = remember { mutableStateOf<VideoQuality?>(null) }
    val playingLines = remember { mutableIntStateOf(0) }
    // Mirrors the player's position for composition: polled every 500 ms and set at once on a
    // D-pad seek, so the prompt updates without waiting for the next poll.
    val positionMs = remember { mutableLongStateOf(0L) }
    val seekHint = remember { mutableStateOf<String?>(null) }
    // Signed count of seek steps in one direction; the hint's hide task resets it to 0.
    val seekCount = remember { mutableIntStateOf(0) }
    val view = remember { mutableStateOf<TvPlayerView?>(null) }
    // Holds the Runnable from createPlayerView that clears the hint and the count; the update
    // block casts it back.
    val hintState = remember { mutableStateOf<Any?>(null) }
    val keyState = remember { mutableStateOf<Any?>(null) }
    // Flags and the swallowed key code, read and written outside composition.
    val swallowed = remember { IntArray(1) }
    // Once-only guard for save: after the first save sets it, later calls return at once.
    val finished = remember { BooleanArray(1) }
    val qualityRestored = remember { BooleanArray(1) }
    val subtitlesRestored = remember { BooleanArray(1) }
    var panel by remember { mutableStateOf<Panel?>(null) }
    // Wrapped so the listener, built once per player, always calls the latest onClose.
    val leave = rememberUpdatedState(onClose)
    // The view's buttons: a panel opens, null leaves.
    val openPanel: (Panel?) -> Unit = { if (it == null) onClose() else panel = it }
    // Keeps the buttons, created once by the view factory, calling the newest openPanel;
    // TvPlayerView casts it back to (Panel?) -> Unit.
    val overlayState = rememberUpdatedState<Any>(openPanel)
    // Recomputed on each position or source change, but readers are told only when the resulting
    // Prompt differs, so the 500 ms poll alone does not recompose the labels. E.g. intro [30, 90]
    // at 45_000 ms gives second 45, hence Skip intro to 90_000 ms.
    val currentPrompt = remember {
        derivedStateOf { promptAt(playback.sources[sourceIndex.intValue].markers, positionMs.longValue, playback.next != null) }
    }

    // Keyed on the player, so the listener is registered once per player; the returned
    // PlayerDisposable runs when Video leaves composition, as on a new episode or on closing.
    DisposableEffect(exo) {
        DisposeEffectLambda(
            exo, playback, vm, failure, sourceIndex, qualityRestored, settings, subtitlesRestored,
            qualities, chosenQuality, playingLines, finished, leave,
        ).invoke(this) as PlayerDisposable
    }
    // The first source starts at the resume point, a switch of source where the last one was.
    LaunchedEffect(exo, sourceIndex.intValue) {
        // The current media item is null only before the first load, so the first run starts at
        // the resume point (resume 754 s gives 754_000 ms); a rerun for a new sourceIndex keeps
        // the current position.
        val start = if (exo.currentMediaItem == null) playback.resume * 1000L else exo.currentPosition
        exo.setMediaItem(mediaItem(playback, playback.sources[sourceIndex.intValue]), start)
        exo.prepare()
        exo.play()
    }
    LaunchedEffect(exo) {
        while (true) {
            positionMs.longValue = exo.currentPosition
            delay(500)
        }
    }

    // Checked after the effects are declared, so they stay in composition and the player is kept
    // while the error shows.
    val message = failure.value
    if (message != null) {
        // A player error always offers a retry, unlike load failures, where the view model
        // decides.
        Stopped(PlayerState.Stopped("Playback stopped", message, canRetry = true), vm, onClose)
        return
    }
    // Back closes an open panel first and leaves the player only when none is open.
    BackHandler { if (panel != null) panel = null else onClose() }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs once per view; update reruns whenever a state it reads changes, here
        // seekHint.
        AndroidView(
            factory = {
                ViewFactoryLambda(
                    exo, playback, swallowed, view, failure, currentPrompt, positionMs, seekHint,
                    seekCount, overlayState, hintState, keyState,
                ).invoke(it) as TvPlayerView
            },
            modifier = Modifier.fillMaxSize().then(focusOnAppear(panel == null)),
            // Reads seekHint, so each new hint restarts the task that hides it.
            update = {
                val hide = hintState.value as Runnable
                it.removeCallbacks(hide)
                if (seekHint.value != null) it.postDelayed(hide, HINT_MS)
            },
        )
        seekHint.value?.let { Label(it, Modifier.align(Alignment.TopCenter)) }
        // Prompt.None has an empty label, so it is filtered out rather than drawn as an empty box.
        currentPrompt.value.takeIf { it != Prompt.None }?.let { Label(it.label, Modifier.align(Alignment.BottomEnd)) }
        when (panel) {
            // Choosing an episode reloads through the view model; its Loading state removes this
            // Video, and the new playback's key builds a fresh player.
            Panel.Episodes -> EpisodesPanel(playback.episodes, playback.episode?.id) { vm.load(it.id) }
            // A quality choice locks the tracks, stores its line count (0 for adaptive) and closes
            // the panel; a source choice only changes sourceIndex, which reloads through the
            // source effect.
            Panel.Quality -> QualityPanel(
                qualities = qualities.value,
                preferredQuality = chosenQuality.value,
                activeHeight = playingLines.intValue,
                sources = playback.sources,
                activeSource = sourceIndex.intValue,
                onQuality = {
                    useQuality(exo, chosenQuality, it)
                    settings.videoQuality = it?.lines ?: 0
                    panel = null
                },
                onSource = {
                    sourceIndex.intValue = it
                    panel = null
                },
            )
            null -> Unit
        }
    }
}

@Composable
private fun Label(text: String, modifier: Modifier) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleMedium,
        color = Color.White,
        modifier = modifier
            .padding(EmSizes.side)
            .background(Color(0xCC000000), RoundedCornerShape(4.dp))
            .padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/** The source with its subtitles (those of no source in particular or of this one). */
private fun mediaItem(playback: Playback, source: Source): MediaItem =
    MediaItem.Builder()
        .setUri(source.url)
        .setMimeType(if (source.type == "hls") MimeTypes.APPLICATION_M3U8 else null)
        .setSubtitleConfigurations(
            playback.subtitles.filter { it.source == null || it.source == source.id }.map {
                // The query is cut off before the extension test, so a.srt?sig=1 counts as SubRip;
                // every other file is treated as WebVTT.
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(it.src))
                    .setMimeType(if (it.src.substringBefore('?').endsWith(".srt")) MimeTypes.APPLICATION_SUBRIP else MimeTypes.TEXT_VTT)
                    .setLanguage(it.lang)
                    .setLabel(it.label)
                    .setSelectionFlags(if (it.default) C.SELECTION_FLAG_DEFAULT else 0)
                    .build()
            },
        )
        .build()

/** Registers the player's listener; the result saves progress and releases the player. */
fun onDisposeEffect(
    exo: ExoPlayer,
    playback: Playback,
    vm: PlayerViewModel,
    failure: MutableState<String?>,
    sourceIndex: MutableIntState,
    qualityRestored: BooleanArray,
    settings: PlayerSettings,
    subtitlesRestored: BooleanArray,
    qualities: MutableState<List<VideoQuality>>,
    chosenQuality: MutableState<VideoQuality?>,
    playingLines: MutableIntState,
    finished: BooleanArray,
    leave: State<() -> Unit>,
    scope: DisposableEffectScope,
): PlayerDisposable {
    val listener = VideoListener(
        playback, vm, failure, sourceIndex, exo, qualityRestored, settings, subtitlesRestored,
        qualities, chosenQuality, playingLines, finished, leave,
    )
    exo.addListener(listener)
    return PlayerDisposable(exo, listener, finished, playback, vm, sourceIndex)
}

/**
 * Saves the progress once per player: at the end (completed) or on leaving, whichever comes
 * first.
 */
fun save(
    exo: ExoPlayer,
    finished: BooleanArray,
    playback: Playback,
    vm: PlayerViewModel,
    sourceIndex: MutableIntState,
    completed: Boolean = false,
) {
    // Whichever of completion or leaving comes first saves; the later call finds the flag set and
    // returns.
    if (finished[0]) return
    finished[0] = true
    // The position is truncated to whole seconds (754_900 ms gives 754), and the duration is null
    // while the player doesn't know it yet. The request is sent on the app scope, so it still goes
    // out after the player closes.
    vm.saveProgress(
        ProgressRequest(
            titleId = playback.title.id,
            episodeId = playback.episode?.id,
            position = (exo.currentPosition / 1000).toInt(),
            duration = if (exo.duration == C.TIME_UNSET) null else (exo.duration / 1000).toInt(),
            completed = completed,
        ),
    )
}

/** Locks the quality to [quality], or with null leaves it adaptive. */
fun useQuality(exo: ExoPlayer, chosenQuality: MutableState<VideoQuality?>, quality: VideoQuality?) {
    // The player's parameters are rebuilt with withQuality and set back, and chosenQuality records
    // the choice for the quality panel's mark.
    exo.trackSelectionParameters = exo.trackSelectionParameters.withQuality(quality)
    chosenQuality.value = quality
}
