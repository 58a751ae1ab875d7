/*
 * Serializable reply for a sent login code; if the expiresIn field is absent, it decodes as 600.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginCodeSent(val expiresIn: Int = 600)
