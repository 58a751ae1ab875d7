/*
 * Serializable wrapper with one required user field, so decoding fails without it.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(val user: User)
