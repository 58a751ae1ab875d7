package net.draretec.tv.ui.player

import android.content.Context
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import net.draretec.tv.R
import net.draretec.tv.data.api.Playback
import net.draretec.tv.ui.formatClock

/** How far one D-pad press seeks. */
private const val SEEK_STEP_MS = 10_000L

/**
 * The media3 player view with back, episodes and quality buttons added to its controller's bottom
 * bar. A button hands its panel, or null for back, to the function held in [actions]; every key
 * goes first to the handler held in [keys].
 */
class TvPlayerView(
    context: Context,
    episodes: Boolean,
    actions: State<Any>,
    private val keys: State<Any?>,
) : PlayerView(context) {
    init {
        // Holds focus itself while the controller is hidden, taking it back when the controller
        // hides, so the keys still come here.
        isFocusable = true
        setControllerVisibilityListener(ControllerVisibilityListener { if (it != VISIBLE) requestFocus() })
        val bar = findViewById<ViewGroup>(androidx.media3.ui.R.id.exo_basic_controls)!!
        listOfNotNull(
            Triple(R.drawable.ic_player_back, "Back", null),
            Triple(R.drawable.ic_player_episodes, "Episodes", Panel.Episodes).takeIf { episodes },
            Triple(R.drawable.ic_player_quality, "Quality", Panel.Quality),
        ).forEachIndexed { index, (icon, label, panel) ->
            val button = ImageButton(context, null, 0, androidx.media3.ui.R.style.ExoStyledControls_Button_Bottom)
            button.setImageResource(icon)
            button.contentDescription = label
            @Suppress("UNCHECKED_CAST")
            button.setOnClickListener { (actions.value as (Panel?) -> Unit)(panel) }
            bar.addView(button, index)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        (keys.value as (KeyEvent) -> Boolean)(event) || super.dispatchKeyEvent(event)
}

/**
 * Builds the player view: [keyState] gets its key handler, [hintState] the task that hides the
 * seek hint, and [overlayState] holds what its buttons do.
 */
fun createPlayerView(
    exo: ExoPlayer,
    playback: Playback,
    swallowed: IntArray,
    view: MutableState<TvPlayerView?>,
    failure: MutableState<String?>,
    currentPrompt: State<Prompt>,
    positionMs: MutableLongState,
    seekHint: MutableState<String?>,
    seekCount: MutableIntState,
    overlayState: State<Any>,
    hintState: MutableState<Any?>,
    keyState: MutableState<Any?>,
    context: Context,
): TvPlayerView {
    keyState.value = OnKeyHandler(swallowed, exo, view, failure, currentPrompt, positionMs, seekHint, seekCount)
    hintState.value = Runnable {
        seekHint.value = null
        seekCount.intValue = 0
    }
    return TvPlayerView(context, playback.episodes.isNotEmpty(), overlayState, keyState).also {
        it.player = ControlsPlayer(exo)
        view.value = it
    }
}

/**
 * While the controller is hidden: left / right seek by [SEEK_STEP_MS] and show the hint, centre
 * acts on the prompt. The key-up of a key handled here is swallowed too, so the view doesn't act
 * on it. Returns whether the key was handled.
 */
fun onKey(
    swallowed: IntArray,
    exo: ExoPlayer,
    view: MutableState<TvPlayerView?>,
    failure: MutableState<String?>,
    currentPrompt: State<Prompt>,
    positionMs: MutableLongState,
    seekHint: MutableState<String?>,
    seekCount: MutableIntState,
    event: KeyEvent,
): Boolean {
    if (event.action == KeyEvent.ACTION_UP) {
        if (swallowed[0] != event.keyCode) return false
        swallowed[0] = KeyEvent.KEYCODE_UNKNOWN
        return true
    }
    // With the controller up, the D-pad moves through it.
    if (failure.value != null || view.value?.isControllerFullyVisible == true) return false
    val target = when (event.keyCode) {
        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
            val step = if (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) 1 else -1
            // Presses one way add up; turning round starts the count again.
            seekCount.intValue = if (seekCount.intValue * step > 0) seekCount.intValue + step else step
            val to = (exo.currentPosition + step * SEEK_STEP_MS).coerceAtLeast(0)
            // E.g. "+30s  ·  12:34".
            seekHint.value = "%+ds  ·  %s".format(seekCount.intValue * SEEK_STEP_MS / 1000, formatClock(to))
            to
        }
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> when (val prompt = currentPrompt.value) {
            Prompt.None -> return false
            is Prompt.Skip -> prompt.toMs
            // The end plays the next episode.
            Prompt.Next -> exo.duration
        }
        else -> return false
    }
    exo.seekTo(target)
    positionMs.longValue = target
    swallowed[0] = event.keyCode
    return true
}
