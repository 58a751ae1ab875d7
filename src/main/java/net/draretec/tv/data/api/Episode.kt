/*
 * Carries one episode's values; optional fields default to null, position to zero and completed to
 * false.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

/**
 * When decoding, any field that has a default may be missing from the input.
 */
@Serializable
data class Episode(
    val id: Int,
    val number: Int,
    val name: String? = null,
    val label: String,
    val overview: String? = null,
    val image: String? = null,
    val durationSeconds: Int? = null,
    val position: Int = 0,
    val percent: Int? = null,
    val completed: Boolean = false,
)
