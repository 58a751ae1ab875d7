/*
 * Wraps a single required boolean, favorite, in a kotlinx-serializable data class.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteState(
    val favorite: Boolean,
)
