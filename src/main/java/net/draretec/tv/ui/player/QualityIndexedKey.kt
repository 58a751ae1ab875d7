package net.draretec.tv.ui.player

// Wraps the key lambda: takes the item at the index and hands it to key(index, item).
class QualityIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws before key is called.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
