/*
 * Adapts onKey to a Function1 over KeyEvent: each event is forwarded to onKey together with the
 * captured player, view holder, prompt and seek state, and onKey's Boolean comes back unchanged.
 */
package net.draretec.tv.ui.player

import android.view.KeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

/**
 * The mutable holders are shared by reference, so onKey's writes to them outlive the call.
 */
class OnKeyHandler(
  private val swallowed: IntArray,
  private val exo: ExoPlayer,
  private val view: MutableState<TvPlayerView?>,
  private val failure: MutableState<String?>,
  private val currentPrompt: State<Prompt>,
  private val positionMs: MutableLongState,
  private val seekHint: MutableState<String?>,
  private val seekCount: MutableIntState,
) : Function1<KeyEvent, Boolean> {
  override fun invoke(event: KeyEvent): Boolean =
    onKey(
      swallowed,
      exo,
      view,
      failure,
      currentPrompt,
      positionMs,
      seekHint,
      seekCount,
      event,
    )
}
