package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

/**
 * The signed-in account. canWatch says whether its membership lets it play titles.
 */
@Serializable
data class User(
    val name: String,
    val email: String,
    val premium: Boolean = false,
    val premiumUntil: String? = null,
    val canWatch: Boolean = false,
    val plansUrl: String? = null,
)
