/*
 * Holds one title's summary fields as a record that kotlinx.serialization can encode and decode.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

/**
 * When decoding, only id, slug, type and title must be present; any other missing field takes the
 * default shown here.
 */
@Serializable
data class TitleCard(
    val id: Int,
    val slug: String,
    val type: String,
    val title: String,
    val year: Int? = null,
    val poster: String? = null,
    val posterLarge: String? = null,
    val backdrop: String? = null,
    val plot: String? = null,
    val genres: List<String> = emptyList(),
    val imdbScore: Double? = null,
    val siteScore: Double? = null,
    val stream: Boolean = false,
    val comingSoon: Boolean = false,
    val airStatus: String? = null,
)
