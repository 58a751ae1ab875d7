/*
 * Carries page position, page size and total counts for a paged result, serializable with
 * kotlinx.serialization.
 */
package net.draretec.tv.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PageMeta(
    val currentPage: Int,
    val lastPage: Int,
    val perPage: Int,
    val total: Int,
)
