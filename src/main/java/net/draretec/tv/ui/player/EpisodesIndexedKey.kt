/*
 * Adapts a key function that takes an index and an episode into the index-only form a lazy list
 * needs, looking up the episode first.
 */
package net.draretec.tv.ui.player

import net.draretec.tv.data.api.PlaybackEpisode

internal class EpisodesIndexedKey(
    private val key: (Int, PlaybackEpisode) -> Any,
    private val items: List<PlaybackEpisode>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
