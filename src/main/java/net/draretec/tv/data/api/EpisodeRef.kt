/*
 * Holds a kotlinx-serializable record of an id, a label and an optional name, which defaults to
 * null when absent.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class EpisodeRef(
    val id: Int,
    val label: String,
    val name: String? = null,
)
