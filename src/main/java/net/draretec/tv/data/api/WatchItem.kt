/*
 * Holds one serializable watch entry: a title card, an optional episode, playback progress and
 * completion state.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from the input; decoding then uses those defaults.
 */
@Serializable
data class WatchItem(
    val id: Int,
    val title: TitleCard,
    val episode: EpisodeRef? = null,
    val upNext: Boolean = false,
    val position: Int = 0,
    val duration: Int? = null,
    val percent: Int? = null,
    val completed: Boolean = false,
    val watchedAt: String? = null,
)
