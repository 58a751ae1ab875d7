/*
 * Tears the player down when disposed: progress is saved, the listener detached, then the player
 * released.
 */
package net.draretec.tv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.media3.exoplayer.ExoPlayer

import net.draretec.tv.data.api.Playback

class PlayerDisposable(
  private val exo: ExoPlayer,
  private val listener: VideoListener,
  private val finished: BooleanArray,
  private val playback: Playback,
  private val vm: PlayerViewModel,
  private val sourceIndex: MutableIntState,
) : DisposableEffectResult {
  override fun dispose() {
    // Saves first, while exo is not yet released.
    save(exo, finished, playback, vm, sourceIndex)
    exo.removeListener(listener)
    // After this the captured player must not be used again.
    exo.release()
  }
}
