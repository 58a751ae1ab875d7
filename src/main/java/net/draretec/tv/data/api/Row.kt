/*
 * Serializable model pairing an id and title with cards; items decodes to empty when absent.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class Row(
    val id: String,
    val title: String,
    val items: List<TitleCard> = emptyList(),
)
