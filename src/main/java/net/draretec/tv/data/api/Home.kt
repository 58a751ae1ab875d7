/*
 * Describes the home payload of hero cards, continue-watching items and rows.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode as empty lists; the serialized key continue fills continueWatching.
 */
@Serializable
data class Home(
    val hero: List<TitleCard> = emptyList(),
    @SerialName("continue") val continueWatching: List<WatchItem> = emptyList(),
    val rows: List<Row> = emptyList(),
)
