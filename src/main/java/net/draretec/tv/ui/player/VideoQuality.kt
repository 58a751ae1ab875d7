package net.draretec.tv.ui.player

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import kotlin.math.abs
import kotlin.math.max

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

/**
 * Enumerate the rendition ladder of [tracks], highest resolution first. When
 * several video groups expose the same rendition, the one with the highest
 * bitrate wins. Heights are snapped to standard labels; renditions reporting
 * no pixel size fall back to a bitrate label.
 */
fun videoQualities(tracks: Tracks): List<VideoQuality> {
    // Keys are snapped heights for sized renditions and negated bitrates for unsized ones, so the
    // two kinds never collide.
    val best = mutableMapOf<Int, Pair<VideoQuality, Int>>() // key → quality + bitrate
    for (group in tracks.groups) {
        if (group.type != C.TRACK_TYPE_VIDEO) continue
        for (i in 0 until group.length) {
            if (!group.isTrackSupported(i)) continue
            val f = group.getTrackFormat(i)
            // A missing bitrate counts as 0, so such a rendition loses to any duplicate that
            // reports one.
            val bitrate = if (f.bitrate == Format.NO_VALUE) 0 else f.bitrate
            val lines = qualityLines(f.width, f.height)
            val label: String
            val key: Int
            when {
                lines > 0 -> {
                    label = qualityLabel(lines)
                    key = lines
                }
                // No pixel size — only usable when it has a bitrate, keyed by
                // that bitrate so rungs stay distinct.
                bitrate > 0 -> {
                    label = "%.1f Mbps".format(bitrate / 1_000_000f)
                    key = -bitrate
                }
                else -> continue
            }
            // Starting from -1 lets a zero-bitrate rendition still claim an empty key; with >=, an
            // equal bitrate seen later replaces the earlier one.
            val curBest = best[key]?.second ?: -1
            if (bitrate >= curBest) best[key] = VideoQuality(lines, label, group.mediaTrackGroup, i) to bitrate
        }
    }
    // Highest resolution first; among unsized rungs, highest bitrate first.
    return best.values
        .sortedWith(compareByDescending<Pair<VideoQuality, Int>> { it.first.lines }
            .thenByDescending { it.second })
        .map { it.first }
}

/** Which rendition is currently locked in [among], or null while auto-adaptive. */
fun TrackSelectionParameters.chosenQuality(among: List<VideoQuality>): VideoQuality? {
    val override = overrides.values.firstOrNull { it.type == C.TRACK_TYPE_VIDEO } ?: return null
    return among.firstOrNull {
        // Overrides that pin several tracks match nothing and so read as adaptive.
        it.group == override.mediaTrackGroup &&
            it.track == override.trackIndices.singleOrNull()
    }
}

/** These parameters with the quality locked to [quality] — null leaves it adaptive. */
fun TrackSelectionParameters.withQuality(quality: VideoQuality?): TrackSelectionParameters {
    // Clearing first leaves at most one video override, which chosenQuality relies on.
    val b = buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO)
    if (quality != null) b.addOverride(TrackSelectionOverride(quality.group, quality.track))
    return b.build()
}

/**
 * The rendition nearest [wanted] lines: the highest one at or below it, else
 * the lowest available. Null with fewer than two sized renditions or an
 * unknown height.
 */
fun List<VideoQuality>.closestTo(wanted: Int): VideoQuality? {
    val real = filter { it.lines > 0 }
    // With one sized rendition there is nothing to choose between.
    if (wanted <= 0 || real.size < 2) return null
    return real.filter { it.lines <= wanted }.maxByOrNull { it.lines }
        ?: real.minByOrNull { it.lines }
}

private val STANDARD_LINES = intArrayOf(144, 240, 360, 480, 576, 720, 1080, 1440, 2160)

/** Height of the rendition snapped to the nearest standard rung (0 if no size). */
fun qualityLines(width: Int, height: Int): Int {
    // The width is taken in 16:9 terms so a frame with a cropped height still
    // reaches its rung; a rung matches within a 6% band around it.
    val area = max(height, if (width > 0) width * 9 / 16 else 0)
    if (area <= 0) return 0
    // Example: 1920x800 gives max(800, 1080) = 1080, which snaps to 1080. 1280x700 gives 720, and
    // a 700-line frame would also snap because |720-700| = 20 ≤ 43.2. A size matching no rung
    // keeps its raw value.
    return STANDARD_LINES.firstOrNull { abs(it - area) <= it * 0.06f } ?: area
}

fun qualityLabel(lines: Int) = if (lines == 2160) "4K" else "${lines}p"
