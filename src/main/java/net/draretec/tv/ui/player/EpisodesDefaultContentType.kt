package net.draretec.tv.ui.player

// Default content type of the season chips: none.
internal object EpisodesDefaultContentType : (Int?) -> Nothing? {
    /**
     * Returning null gives every season chip the same content type.
     */
    override fun invoke(season: Int?): Nothing? = null
}
