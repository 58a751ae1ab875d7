/*
 * Adapts createPlayerView to a Function1 over Context: invoking it passes the captured player,
 * playback and every state holder, followed by the given Context, to createPlayerView and returns
 * its result as Any?. Most of the captured holders are of the same kinds that OnKeyHandler takes,
 * and overlayState, hintState and keyState are passed through untyped.
 */
package net.draretec.tv.ui.player

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

import net.draretec.tv.data.api.Playback

/**
 * Holders are captured by reference, so values written to them later are what createPlayerView
 * reads.
 */
class ViewFactoryLambda(
  private val player: ExoPlayer,
  private val playback: Playback,
  private val swallowed: IntArray,
  private val view: MutableState<TvPlayerView?>,
  private val failure: MutableState<String?>,
  private val currentPrompt: State<Prompt>,
  private val positionMs: MutableLongState,
  private val seekHint: MutableState<String?>,
  private val seekCount: MutableIntState,
  private val overlayState: State<Any>,
  private val hintState: MutableState<Any?>,
  private val keyState: MutableState<Any?>,
) : Function1<Context, Any?> {
  override fun invoke(context: Context): Any? =
    createPlayerView(
      player,
      playback,
      swallowed,
      view,
      failure,
      currentPrompt,
      positionMs,
      seekHint,
      seekCount,
      overlayState,
      hintState,
      keyState,
      context,
    )
}
