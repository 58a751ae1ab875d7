/*
 * Serializable season; absent name decodes as null and absent episodes as an empty list.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class Season(
    val id: Int,
    val number: Int,
    val name: String? = null,
    val episodes: List<Episode> = emptyList(),
)
