/*
 * Serializable holder for optional intro, previously and end values; fields missing from input
 * decode as null.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class Markers(
    val intro: List<Int>? = null,
    val previously: List<Int>? = null,
    val end: Int? = null,
)
