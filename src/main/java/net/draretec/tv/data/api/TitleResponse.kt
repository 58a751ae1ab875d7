package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

/**
 * Title metadata with seasons, favorite flag, watch progress,
 * comments and related titles.
 */
@Serializable
data class TitleResponse(
    val title: TitleDetails,
    val seasons: List<Season> = emptyList(),
    val favorite: Boolean = false,
    /** Watch progress on this title; null if none. */
    val progress: WatchItem? = null,
    val comments: List<Comment> = emptyList(),
    val commentsCount: Int = 0,
    val related: List<TitleCard> = emptyList(),
)
