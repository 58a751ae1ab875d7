/*
 * Wraps a player so that anything reading its current tracks never sees CEA-608 or CEA-708 caption
 * groups.
 */
package net.draretec.tv.ui.player

import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.Tracks

/**
 * Forwards every call to the wrapped player, but hides CEA-608/708 caption track groups
 * from [getCurrentTracks].
 */
internal class ControlsPlayer(player: Player) : ForwardingPlayer(player) {
    override fun getCurrentTracks(): Tracks {
        val groups = super.getCurrentTracks().groups.filter { group ->
            val sampleMime = group.getTrackFormat(0).sampleMimeType
            // Keeps every non-text group; a text group is dropped only when its first track's
            // sample MIME type is CEA-608 or CEA-708.
            !(group.type == C.TRACK_TYPE_TEXT && (
                sampleMime == MimeTypes.APPLICATION_CEA608 ||
                    sampleMime == MimeTypes.APPLICATION_CEA708
                ))
        }
        // Given an audio group and a CEA-608 text group, only the audio group is returned.
        return Tracks(groups)
    }
}
