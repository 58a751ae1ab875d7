package net.draretec.tv.ui.player

import androidx.media3.common.TrackGroup

/**
 * One selectable video quality option — a single rendition out of a
 * playlist's ladder. `label` is the display text ("4K", "1080p", "2.5 Mbps" …).
 */
class VideoQuality(
    val lines: Int,
    val label: String,
    val group: TrackGroup,
    val track: Int,
) {
    /** True when [other] is the same rendition. */
    fun same(other: VideoQuality?): Boolean =
        other != null && group == other.group && track == other.track
}
