/*
 * Serializable record of a name, character and image, each nullable and null when absent from
 * input.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CastMember(
    val name: String? = null,
    val character: String? = null,
    val image: String? = null,
)
