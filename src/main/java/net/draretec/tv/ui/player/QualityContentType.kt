package net.draretec.tv.ui.player

// 包装 contentType lambda：仍按下标读取条目，但内容类型始终为 null。
class QualityContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read is kept so an out-of-range index still throws. The content type is always null.
        items[index]
        return null
    }
}
