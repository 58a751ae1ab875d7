/*
 * Maps a list index to its season entry's key through the given function.
 */
package net.draretec.tv.ui.player

internal class EpisodesItemKey(
    private val key: (Int?) -> Any,
    private val items: List<Int?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
