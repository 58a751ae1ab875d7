/*
 * Maps a list index to its season entry, then to that entry's content type.
 */
package net.draretec.tv.ui.player

internal class EpisodesItemContentType(
    private val contentType: (Int?) -> Any?,
    private val items: List<Int?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
