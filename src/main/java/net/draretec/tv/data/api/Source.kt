/*
 * Serializable stream source: url, type and label are required; absent id, quality and audio
 * decode as null, and absent markers as Markers().
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class Source(
    val id: Int? = null,
    val url: String,
    val type: String,
    val label: String,
    val quality: String? = null,
    val audio: String? = null,
    val markers: Markers = Markers(),
)
