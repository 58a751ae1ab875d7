/*
 * Serializable payload of an email and a code, plus a deviceName that defaults to null when
 * omitted.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginCodeVerifyRequest(val email: String, val code: String, val deviceName: String? = null)
