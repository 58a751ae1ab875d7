package net.draretec.tv.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer

import net.draretec.tv.data.PlayerSettings
import net.draretec.tv.data.api.Playback

/**
 * The player's callbacks - reporting ended and failed videos, falling back to other sources,
 * autoplaying the next one, and the quality / subtitle bookkeeping.
 */
class VideoListener(
  private val playback: Playback,
  private val vm: PlayerViewModel,
  private val failure: MutableState<String?>,
  private val sourceIndex: MutableIntState,
  private val exo: ExoPlayer,
  private val qualityRestored: BooleanArray,
  private val settings: PlayerSettings,
  private val subtitlesRestored: BooleanArray,
  private val qualities: MutableState<List<VideoQuality>>,
  private val chosenQuality: MutableState<VideoQuality?>,
  private val playingLines: MutableIntState,
  private val finished: BooleanArray,
  private val leave: State<() -> Unit>,
) : Player.Listener {

  override fun onPlayerError(error: PlaybackException) {
    // Network failures are not blamed on the source. Nothing is reported and sourceIndex stays,
    // because switching sources would not help without a connection.
    if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
      error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
    ) {
      failure.value = "The internet connection was lost."
      return
    }
    // Report the failing source, then fall back to the next one if there is any.
    playback.sources[sourceIndex.intValue].id?.let(vm::reportFailed)

    // sourceIndex never moves past lastIndex. Once the last source fails, playback stops with a
    // message.
    if (sourceIndex.intValue < playback.sources.lastIndex) {
      sourceIndex.intValue += 1
    } else {
      failure.value = "This video can't be played right now."
    }
  }

  override fun onTracksChanged(tracks: Tracks) {
    // On adaptive streams the renditions live in the player's tracks, so those are the ones to offer.
    val fromTracks = videoQualities(tracks)
    // An empty result keeps the previous quality list rather than clearing it.
    if (fromTracks.isNotEmpty()) {
      qualities.value = fromTracks
      // Reflect the quality the current track selection points at.
      chosenQuality.value = exo.trackSelectionParameters.chosenQuality(fromTracks)
      // One-shot: don't fight the viewer if they change it by hand.
      if (!qualityRestored[0]) {
        // The flag is set before the lookup, so the restore is tried once, even when closestTo
        // finds no match.
        qualityRestored[0] = true
        fromTracks.closestTo(settings.videoQuality)?.let { useQuality(exo, chosenQuality, it) }
      }
    }
    val subs = tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT && it.length > 0 }
    // The subtitle restore waits for a tracks change that has text groups. Until then the flag
    // stays unset.
    if (subs.isEmpty()) return

    if (subtitlesRestored[0]) return
    subtitlesRestored[0] = true
    // Null means no saved preference, so the default selection is kept. The flag is already set,
    // so no later attempt happens.
    val language = settings.subtitleLanguage ?: return
    val chosen = exo.trackSelectionParameters.buildUpon()
    if (language.isEmpty()) {
      // They last left it off - keep subtitles off, only forced ones may still be picked.
      chosen.clearOverridesOfType(C.TRACK_TYPE_TEXT).setIgnoredTextSelectionFlags(C.SELECTION_FLAG_FORCED.inv())
    } else {
      // If no group matches the saved language, nothing changes, and this is not retried.
      val track = subs.firstOrNull { it.getTrackFormat(0).language == language } ?: return
      // The group's first track is picked. Text is re-enabled in case an earlier choice disabled
      // it.
      chosen.setOverrideForType(TrackSelectionOverride(track.mediaTrackGroup, 0)).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
    }
    exo.trackSelectionParameters = chosen.build()
  }

  override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {
    // Remember the viewer's subtitle choice in the settings.
    val shown = parameters.overrides.keys.firstOrNull { it.type == C.TRACK_TYPE_TEXT }
    if (shown != null) {
      // A text override without a language leaves the saved setting as it was.
      shown.getFormat(0).language?.let { settings.subtitleLanguage = it }
    } else if (parameters.ignoredTextSelectionFlags != 0 || C.TRACK_TYPE_TEXT in parameters.disabledTrackTypes) {
      settings.subtitleLanguage = ""
    }
  }

  override fun onVideoSizeChanged(videoSize: VideoSize) {
    playingLines.intValue = qualityLines(videoSize.width, videoSize.height)
  }

  override fun onPlaybackStateChanged(state: Int) {
    if (state == Player.STATE_ENDED) {
      // Save it as finished, then load the next one or leave the player.
      save(exo, finished, playback, vm, sourceIndex, completed = true)
      val next = playback.next
      // leave is read at call time, so the latest callback is used.
      if (next != null) vm.load(next) else leave.value()
    }
  }
}
