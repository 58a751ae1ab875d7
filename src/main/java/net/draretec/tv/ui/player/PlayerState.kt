/*
 * Screen states for the player: loading, a membership gate, a ready playback, or a stopped
 * message, retryable only when canRetry is set.
 */
package net.draretec.tv.ui.player

import net.draretec.tv.data.api.Playback

sealed interface PlayerState {
  data object Loading : PlayerState

  data object NeedsMembership : PlayerState

  data class Ready(
    val playback: Playback,
  ) : PlayerState

  data class Stopped(
    val title: String,
    val message: String,
    val canRetry: Boolean = false,
  ) : PlayerState
}
