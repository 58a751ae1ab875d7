/*
 * Generic serializable page that pairs a required list of items with its required meta.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class Page<T>(
    val data: List<T>,
    val meta: PageMeta,
)
