/*
 * Serializable subtitle record; absent default or source fields decode to false and null.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class Subtitle(
    val id: Int,
    val src: String,
    val lang: String,
    val label: String,
    val default: Boolean = false,
    val source: Int? = null,
)
