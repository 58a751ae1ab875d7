/*
 * Serializable comment where id, name and body are required, while rating and ago default to null.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class Comment(
    val id: Int,
    val name: String,
    val rating: Int? = null,
    val body: String,
    val ago: String? = null,
)
