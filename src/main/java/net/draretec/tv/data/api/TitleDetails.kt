/*
 * Describes one title as kotlinx.serialization decodes it: only id, slug, type and title have no
 * default, so only those keys must be present, and every other field takes its default when its
 * key is absent.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null and lists to empty; stream and comingSoon default to false,
 * while playable defaults to true, so a payload lacking playable decodes with it set to true.
 */
@Serializable
data class TitleDetails(
    val id: Int,
    val slug: String,
    val type: String,
    val title: String,
    val year: Int? = null,
    val yearEnd: Int? = null,
    val poster: String? = null,
    val posterLarge: String? = null,
    val backdrop: String? = null,
    val plot: String? = null,
    val genres: List<String> = emptyList(),
    val age: String? = null,
    val durationSeconds: Int? = null,
    val imdbScore: Double? = null,
    val imdbVotes: Int? = null,
    val siteScore: Double? = null,
    val metacriticScore: Int? = null,
    val rottentomatoesScore: Int? = null,
    val myanimelistScore: Double? = null,
    val stream: Boolean = false,
    val comingSoon: Boolean = false,
    val airStatus: String? = null,
    val countries: List<String> = emptyList(),
    val languages: List<String> = emptyList(),
    val networks: List<String> = emptyList(),
    val directors: List<String> = emptyList(),
    val creators: List<String> = emptyList(),
    val writers: List<String> = emptyList(),
    val cast: List<CastMember> = emptyList(),
    val webUrl: String? = null,
    val playable: Boolean = true,
)
