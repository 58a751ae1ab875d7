/*
 * Holds the genre list under a genres key for serialization.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class GenreList(
    val genres: List<Genre>,
)
