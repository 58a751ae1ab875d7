package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

/**
 * The outcome of a sign-in: status "signed_in" carries the token and the user; "pending",
 * "banned", "limit", "denied" and "expired" carry neither.
 */
@Serializable
data class TvLoginPoll(
    val status: String,
    val token: String? = null,
    val user: User? = null,
)
