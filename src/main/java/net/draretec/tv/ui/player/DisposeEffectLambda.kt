/*
 * Holds the player, the playback and the screen's state holders, and on invoke hands them all,
 * plus the given DisposableEffectScope, to onDisposeEffect, returning whatever it returns. The
 * holders and the BooleanArray flags are kept by reference, so writes that other holders of the
 * same objects make between construction and invocation are visible to onDisposeEffect.
 */
package net.draretec.tv.ui.player

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

import net.draretec.tv.data.PlayerSettings
import net.draretec.tv.data.api.Playback

/**
 * As a Function1 over DisposableEffectScope, an instance can be passed wherever such a
 * one-argument function is expected.
 */
class DisposeEffectLambda(
  private val player: ExoPlayer,
  private val playback: Playback,
  private val viewModel: PlayerViewModel,
  private val failure: MutableState<String?>,
  private val sourceIndex: MutableIntState,
  private val qualityRestored: BooleanArray,
  private val settings: PlayerSettings,
  private val subtitlesRestored: BooleanArray,
  private val qualities: MutableState<List<VideoQuality>>,
  private val selectedQuality: MutableState<VideoQuality?>,
  private val playingLines: MutableIntState,
  private val finished: BooleanArray,
  private val leave: State<() -> Unit>,
) : Function1<DisposableEffectScope, Any?> {
  /**
   * The scope comes last in the forwarded argument list, after every captured value.
   */
  override fun invoke(scope: DisposableEffectScope): Any? =
    onDisposeEffect(
      player,
      playback,
      viewModel,
      failure,
      sourceIndex,
      qualityRestored,
      settings,
      subtitlesRestored,
      qualities,
      selectedQuality,
      playingLines,
      finished,
      leave,
      scope,
    )
}
