package net.draretec.tv.ui.player

// Wraps the contentType lambda: it still reads the item at the index, but the content type is
// always null.
class QualityContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read is kept so an out-of-range index still throws. The content type is always null.
        items[index]
        return null
    }
}
