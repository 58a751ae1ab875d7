/*
 * Maps a list index to its quality entry's key through the given function.
 */
package net.draretec.tv.ui.player

internal class QualityItemKey(
    private val key: (VideoQuality?) -> Any,
    private val items: List<VideoQuality?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
