/*
 * Maps a list index to its quality entry, then to that entry's content type.
 */
package net.draretec.tv.ui.player

internal class QualityItemContentType(
    private val contentType: (VideoQuality?) -> Any?,
    private val items: List<VideoQuality?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
