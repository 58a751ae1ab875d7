package net.draretec.tv.ui.player

import net.draretec.tv.data.api.PlaybackEpisode

// Default content type of the episode rows: none.
internal class EpisodesIndexedContentType(
    private val items: List<PlaybackEpisode>,
) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? {
        // Reading the item keeps the out-of-range check before null is returned.
        items[index]
        return null
    }
}
