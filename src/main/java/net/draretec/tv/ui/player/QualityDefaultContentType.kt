package net.draretec.tv.ui.player

// Default content type of the quality rows: none.
internal object QualityDefaultContentType : (VideoQuality?) -> Nothing? {
    /**
     * Every quality row, null or not, shares the null content type.
     */
    override fun invoke(quality: VideoQuality?): Nothing? = null
}
