/*
 * Serializable model of one episode's playback progress; omitted optional fields take their
 * defaults when decoded.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

/**
 * Decoding requires id, number and label, the only fields without defaults.
 */
@Serializable
data class PlaybackEpisode(
    val id: Int,
    val season: Int? = null,
    val number: Int,
    val name: String? = null,
    val label: String,
    val position: Int = 0,
    val percent: Int? = null,
    val completed: Boolean = false,
)
