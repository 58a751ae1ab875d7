package net.draretec.tv.ui.player

// 包装 key lambda：按下标取出条目，再交给 key(index, item)。
class QualityIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws before key is called.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
