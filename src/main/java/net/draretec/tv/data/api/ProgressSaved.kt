/*
 * Serializable reply model: decoding needs only id, since ok defaults to true and completed to
 * false.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ProgressSaved(
    val ok: Boolean = true,
    val id: Int,
    val completed: Boolean = false,
)
