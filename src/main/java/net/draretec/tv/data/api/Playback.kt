/*
 * Holds the playback data decoded for one title, including its sources, subtitles and episode
 * list.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the input, but title and playable must always be
 * present to decode.
 */
@Serializable
data class Playback(
    val title: TitleRef,
    val playable: Boolean,
    val episode: PlayingEpisode? = null,
    val sources: List<Source> = emptyList(),
    val subtitles: List<Subtitle> = emptyList(),
    val resume: Int = 0,
    val prev: Int? = null,
    val next: Int? = null,
    val episodes: List<PlaybackEpisode> = emptyList(),
)
