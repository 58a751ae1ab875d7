/*
 * Serializes a single email field as a login code request.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginCodeRequest(val email: String)
