/*
 * Describes an episode as a kotlinx-serializable value.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

/**
 * Name and season may be absent and decode to null.
 */
@Serializable
data class PlayingEpisode(
    val id: Int,
    val label: String,
    val name: String? = null,
    val season: Int? = null,
    val number: Int,
)
