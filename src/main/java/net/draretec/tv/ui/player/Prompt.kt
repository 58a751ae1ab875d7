package net.draretec.tv.ui.player

import net.draretec.tv.data.api.Markers

/**
 * What the source's markers offer at the current position, shown over the video; the D-pad centre
 * acts on it.
 */
sealed interface Prompt {
    val label: String

    data object None : Prompt {
        override val label = ""
    }

    /** Skips the intro or the recap, to [toMs] where it ends. */
    data class Skip(override val label: String, val toMs: Long) : Prompt

    /** From the credits on, when there is a next episode: the player seeks to the end, which plays it. */
    data object Next : Prompt {
        override val label = "Next episode"
    }
}

/**
 * The prompt at [positionMs]. intro and previously are [start, end] in seconds, end the second the
 * credits start.
 */
fun promptAt(markers: Markers, positionMs: Long, hasNext: Boolean): Prompt {
    val second = (positionMs / 1000).toInt()
    markers.intro?.takeIf { second in it[0] until it[1] }?.let { return Prompt.Skip("Skip intro", it[1] * 1000L) }
    markers.previously?.takeIf { second in it[0] until it[1] }?.let { return Prompt.Skip("Skip recap", it[1] * 1000L) }
    return if (hasNext && markers.end != null && second >= markers.end) Prompt.Next else Prompt.None
}
