/*
 * Pairs two required strings, slug and name, in a kotlinx-serializable data class.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class Genre(
    val slug: String,
    val name: String,
)
