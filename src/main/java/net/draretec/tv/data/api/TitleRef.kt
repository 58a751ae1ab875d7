/*
 * Serializable title reference; all four fields lack defaults, so decoding requires each.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TitleRef(
    val id: Int,
    val slug: String,
    val type: String,
    val title: String,
)
